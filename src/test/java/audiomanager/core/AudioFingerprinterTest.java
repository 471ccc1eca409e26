/*
 * Generates two different 12-second clips with ffmpeg and copies one byte for byte. It then checks
 * that findDuplicates returns exactly one group, holding the original and its copy, and leaves the
 * noise clip out.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The duplicate finder on generated audio: two copies of one file group, a different file not. */
class AudioFingerprinterTest {

    private static File generate(Path dir, String name, String source) throws Exception {
        File out = dir.resolve(name).toFile();
        // -y overwrites an existing file, the lavfi input makes ffmpeg synthesise audio from the
        // source expression instead of reading a file, and -t cuts it to 12 seconds.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", source,
                "-t", "12", out.getAbsolutePath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    void copiesOfOneFileFormTheOnlyGroup() throws Exception {
        Path dir = Files.createTempDirectory("fp");
        File first = generate(dir, "chirp.wav", "sine=frequency=440:beep_factor=4");
        File copy = Files.copy(first.toPath(), dir.resolve("chirp-copy.wav")).toFile();
        File other = generate(dir, "noise.wav", "anoisesrc=color=pink:seed=7");

        List<AudioFingerprinter.DuplicateGroup> groups = new AudioFingerprinter().findDuplicates(List.of(first, copy, other));

        assertEquals(1, groups.size());
        // The files are compared as sets, so the order within the group does not matter.
        assertEquals(Set.of(first, copy), Set.copyOf(groups.get(0).files));
    }
}
