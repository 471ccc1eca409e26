package audiomanager.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the outside programs the program runs (ffmpeg, ffprobe, fpcalc, the WhisperX command)
 * on the PATH.
 */
public class DependencyManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyManager.class);

    /**
     * Looks a program up on the PATH; a name holding a path separator is taken as a path.
     *
     * @param program the program's name or path
     * @return the program's full path, or null when it is not found
     */
    public static String findOnPath(String program) {
        if (program.contains(File.separator)) {
            File f = new File(program);
            return f.canExecute() ? f.getAbsolutePath() : null;
        }
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, program);
            if (f.isFile() && f.canExecute()) {
                return f.getAbsolutePath();
            }
        }
        LOGGER.debug("{} not found on PATH", program);
        return null;
    }

    /** @return the ffmpeg path, or "ffmpeg" when not found (the run then fails with a message) */
    public String getFFmpegPath() {
        String found = findOnPath("ffmpeg");
        return found != null ? found : "ffmpeg";
    }

    /** @return the ffprobe path, or "ffprobe" when not found */
    public String getFFprobePath() {
        String found = findOnPath("ffprobe");
        return found != null ? found : "ffprobe";
    }

    /** @return whether Chromaprint's fpcalc is on the PATH */
    public boolean isFpcalcAvailable() {
        return findOnPath("fpcalc") != null;
    }

    /**
     * Adds the folder holding ffmpeg to the PATH of a child process's environment, so that
     * programs started from it (the WhisperX command) find ffmpeg too.
     *
     * @param base the environment to extend, or null for a new one
     * @return the environment to hand to {@code ProcessRunner}
     */
    public Map<String, String> withFfmpegOnPath(Map<String, String> base) {
        Map<String, String> env = base != null ? new HashMap<>(base) : new HashMap<>();
        String ffmpeg = findOnPath("ffmpeg");
        if (ffmpeg != null) {
            String path = env.getOrDefault("PATH", System.getenv("PATH"));
            env.put("PATH", new File(ffmpeg).getParent() + File.pathSeparator + (path != null ? path : ""));
        }
        return env;
    }
}
