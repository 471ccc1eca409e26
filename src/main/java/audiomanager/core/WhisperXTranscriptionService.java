package audiomanager.core;

import audiomanager.exceptions.TranscriptionException;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;
import audiomanager.model.WordTimestamp;
import audiomanager.util.ProcessRunner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transcribes audio with the WhisperX command line.
 *
 * <p>The executable is read from the system property {@code audiomanager.whisperx} (default
 * {@code whisperx} on the PATH) each time a file is transcribed. It is run with the config's model,
 * language ("auto" lets WhisperX detect it), the device (GPU or CPU) and JSON output into a
 * temporary folder; that JSON is read into a {@link TranscriptionResult}. When word timestamps are
 * required, the alignment model is made available first through {@link AlignmentModelManager}.</p>
 *
 * <p>The engine's stage times of the last call on the calling thread are kept for
 * {@link #getLastPythonStageTimingsMs()}.</p>
 */
public class WhisperXTranscriptionService implements TranscriptionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WhisperXTranscriptionService.class);

    /** System property naming the WhisperX executable. */
    public static final String EXECUTABLE_PROPERTY = "audiomanager.whisperx";
    private static final String DEFAULT_EXECUTABLE = "whisperx";

    /** Longest a single WhisperX run may take. */
    private static final int TIMEOUT_MINUTES = 120;
    /** Output lines kept for the failure message. */
    private static final int KEPT_OUTPUT_LINES = 20;

    private final DependencyManager dependencyManager;
    private final AlignmentModelManager alignmentModelManager = new AlignmentModelManager(new ModelManager());
    private volatile boolean gpuEnabled;
    /** Stage times of the last transcription, per thread (batch files may run side by side). */
    private final ThreadLocal<Map<String, Long>> lastStageTimings = ThreadLocal.withInitial(LinkedHashMap::new);

    /**
     * Creates the service; the GPU is used when the machine has one and the user allows it.
     *
     * @param dependencyManager finds ffmpeg for the WhisperX process
     */
    public WhisperXTranscriptionService(DependencyManager dependencyManager) {
        this.dependencyManager = dependencyManager;
        GpuConfig gpu = GpuConfig.getInstance();
        gpu.detectGpu();
        this.gpuEnabled = gpu.shouldUseGpu();
    }

    /** Creates the service with its own {@link DependencyManager}. */
    public WhisperXTranscriptionService() {
        this(new DependencyManager());
    }

    /** @return whether WhisperX runs on the GPU ({@code --device cuda}) */
    public boolean isGpuEnabled() {
        return gpuEnabled;
    }

    /** @param enabled whether WhisperX runs on the GPU ({@code --device cuda}) or the CPU */
    public void setGpuEnabled(boolean enabled) {
        this.gpuEnabled = enabled;
    }

    /**
     * The engine's stage times of the last {@link #transcribe} on this thread, in ms: {@code model_load}
     * (start until the engine begins transcribing), {@code transcription} and {@code alignment}.
     *
     * @return a copy of the stage times; empty before the first call
     */
    public Map<String, Long> getLastPythonStageTimingsMs() {
        return new LinkedHashMap<>(lastStageTimings.get());
    }

    /** @return the WhisperX executable named by {@code audiomanager.whisperx} */
    public static String getExecutable() {
        String exe = System.getProperty(EXECUTABLE_PROPERTY);
        return exe == null || exe.isBlank() ? DEFAULT_EXECUTABLE : exe;
    }

    /**
     * Transcribes one audio file.
     *
     * @param audioFilePath       the audio file
     * @param transcriptionConfig model, language and word-timing wishes
     * @param progressCallback    receives this file's progress 0..1, may be null
     * @param progressWeight      the caller's weight of this task; the file's own progress is reported
     * @return the transcript
     * @throws TranscriptionException when WhisperX is missing, fails or writes no usable output
     * @throws InterruptedException when the calling thread is interrupted (the process is killed)
     */
    @Override
    public TranscriptionResult transcribe(String audioFilePath, TranscriptionConfig transcriptionConfig,
                                          AudioProcessor.ProgressCallback progressCallback,
                                          double progressWeight) throws TranscriptionException, InterruptedException {
        lastStageTimings.set(new LinkedHashMap<>());
        File audio = new File(audioFilePath);
        if (!audio.isFile()) {
            throw new TranscriptionException("Audio file not found: " + audioFilePath,
                    "❌ The audio file could not be found: " + audio.getName(), false);
        }
        TranscriptionConfig config = transcriptionConfig != null ? transcriptionConfig : TranscriptionConfig.builder().build();
        if (config.isRequireWordTimestamps()) {
            ensureAlignmentModel();
        }

        Path outputDir;
        try {
            outputDir = Files.createTempDirectory("whisperx-");
        } catch (IOException e) {
            throw new TranscriptionException("Cannot create temporary folder: " + e.getMessage(),
                    "❌ No temporary folder could be made for the transcription", true, e);
        }
        try {
            List<String> command = buildCommand(audio, config, outputDir);
            runWhisperX(command, audio, progressCallback);
            Path json = findOutput(outputDir, audio);
            if (json == null) {
                throw new TranscriptionException("WhisperX wrote no JSON into " + outputDir,
                        "❌ WhisperX gave no transcript for " + audio.getName(), true);
            }
            TranscriptionResult result = parseResult(Files.readString(json, StandardCharsets.UTF_8), config,
                    new AudioProcessor(dependencyManager, null).getAudioDuration(audio));
            if (progressCallback != null) {
                progressCallback.updateProgress(1.0);
            }
            LOGGER.info("✅ Transcribed {}: {} segment(s), language {}", audio.getName(),
                    result.getSegments().size(), result.getLanguage());
            return result;
        } catch (IOException | RuntimeException e) {
            throw new TranscriptionException("Reading WhisperX output failed: " + e.getMessage(),
                    "❌ The transcript of " + audio.getName() + " could not be read", true, e);
        } finally {
            deleteQuietly(outputDir);
        }
    }

    private void ensureAlignmentModel() throws TranscriptionException, InterruptedException {
        if (alignmentModelManager.getModelPath() != null) {
            return;
        }
        LOGGER.info("📥 Word timestamps need the alignment model: downloading it");
        try {
            Path model = alignmentModelManager.ensureModelAvailable(null).get();
            LOGGER.info("✅ Alignment model ready: {}", model);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new TranscriptionException("Alignment model unavailable: " + cause.getMessage(),
                    "❌ The word-timing (alignment) model could not be downloaded from "
                            + alignmentModelManager.getModelUrl(), true, cause);
        }
    }

    private List<String> buildCommand(File audio, TranscriptionConfig config, Path outputDir) {
        List<String> command = new ArrayList<>();
        command.add(getExecutable());
        command.add(audio.getAbsolutePath());
        command.add("--model");
        command.add(config.getModel() != null ? config.getModel() : "base");
        String language = config.getLanguage();
        if (language != null && !language.isBlank() && !"auto".equalsIgnoreCase(language)) {
            command.add("--language");
            command.add(language);
        }
        command.add("--device");
        command.add(gpuEnabled ? "cuda" : "cpu");
        // CPU inference has no efficient float16, WhisperX's default.
        command.add("--compute_type");
        command.add(gpuEnabled ? "float16" : "int8");
        command.add("--output_format");
        command.add("json");
        command.add("--output_dir");
        command.add(outputDir.toString());
        return command;
    }

    private void runWhisperX(List<String> command, File audio, AudioProcessor.ProgressCallback progressCallback)
            throws TranscriptionException, InterruptedException {
        Deque<String> lastLines = new ArrayDeque<>();
        long start = System.currentTimeMillis();
        long[] marks = {0, 0}; // transcription start, alignment start
        LOGGER.info("🎙️ Running WhisperX on {}: {}", audio.getName(), String.join(" ", command));
        int exit;
        try {
            exit = ProcessRunner.runCommand(command, TIMEOUT_MINUTES, TimeUnit.MINUTES, line -> {
                LOGGER.debug("[whisperx] {}", line);
                if (lastLines.size() == KEPT_OUTPUT_LINES) {
                    lastLines.removeFirst();
                }
                lastLines.addLast(line);
                if (marks[0] == 0 && line.contains("Performing transcription")) {
                    marks[0] = System.currentTimeMillis();
                    report(progressCallback, 0.2);
                } else if (marks[1] == 0 && line.contains("Performing alignment")) {
                    marks[1] = System.currentTimeMillis();
                    report(progressCallback, 0.7);
                }
            }, dependencyManager.withFfmpegOnPath(null));
        } catch (IOException e) {
            throw new TranscriptionException("Cannot start " + command.get(0) + ": " + e.getMessage(),
                    "❌ WhisperX could not be started (" + command.get(0) + "). Is it installed?", false, e);
        }
        long end = System.currentTimeMillis();
        Map<String, Long> timings = lastStageTimings.get();
        long transcriptionStart = marks[0] > 0 ? marks[0] : start;
        if (marks[0] > 0) {
            timings.put("model_load", marks[0] - start);
        }
        timings.put("transcription", (marks[1] > 0 ? marks[1] : end) - transcriptionStart);
        if (marks[1] > 0) {
            timings.put("alignment", end - marks[1]);
        }

        if (exit == -1) {
            throw new TranscriptionException("WhisperX ran longer than " + TIMEOUT_MINUTES + " minutes",
                    "⏱️ The transcription of " + audio.getName() + " took too long and was stopped", true);
        }
        if (exit != 0) {
            String reason = lastLines.stream().filter(l -> !l.isBlank()).reduce((a, b) -> b).orElse("exit code " + exit);
            LOGGER.error("❌ WhisperX failed on {} (exit {}):\n{}", audio.getName(), exit, String.join("\n", lastLines));
            throw new TranscriptionException("WhisperX exited with " + exit + ": " + String.join("\n", lastLines),
                    "❌ Transcription of " + audio.getName() + " failed: " + reason, true);
        }
    }

    private static void report(AudioProcessor.ProgressCallback callback, double progress) {
        if (callback != null) {
            callback.updateProgress(progress);
        }
    }

    private static Path findOutput(Path outputDir, File audio) throws IOException {
        String name = audio.getName();
        int dot = name.lastIndexOf('.');
        Path expected = outputDir.resolve((dot > 0 ? name.substring(0, dot) : name) + ".json");
        if (Files.isRegularFile(expected)) {
            return expected;
        }
        try (DirectoryStream<Path> jsons = Files.newDirectoryStream(outputDir, "*.json")) {
            for (Path p : jsons) {
                return p;
            }
        }
        return null;
    }

    /**
     * Reads WhisperX's JSON ({@code {"segments":[{start,end,text,words:[{word,start,end,score}]}],"language"}}).
     * Words without start or end are dropped; a segment's confidence is its words' mean score.
     *
     * @param json the JSON text
     * @param config the config, whose language stands in when the JSON names none
     * @param durationSeconds the audio's duration, 0 when unknown (the last segment's end is used)
     * @return the transcript
     */
    static TranscriptionResult parseResult(String json, TranscriptionConfig config, double durationSeconds) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<TranscriptionSegment> segments = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        double lastEnd = 0;
        JsonArray segs = root.has("segments") && root.get("segments").isJsonArray()
                ? root.getAsJsonArray("segments") : new JsonArray();
        for (JsonElement el : segs) {
            JsonObject s = el.getAsJsonObject();
            String segText = s.has("text") && !s.get("text").isJsonNull() ? s.get("text").getAsString().trim() : "";
            List<WordTimestamp> words = new ArrayList<>();
            if (s.has("words") && s.get("words").isJsonArray()) {
                for (JsonElement we : s.getAsJsonArray("words")) {
                    JsonObject w = we.getAsJsonObject();
                    if (!isNumber(w, "start") || !isNumber(w, "end") || !w.has("word")) {
                        continue; // WhisperX leaves digits and symbols it cannot align without times
                    }
                    words.add(new WordTimestamp(w.get("word").getAsString().trim(),
                            w.get("start").getAsDouble(), w.get("end").getAsDouble(),
                            isNumber(w, "score") ? w.get("score").getAsDouble() : 0.0));
                }
            }
            double start = isNumber(s, "start") ? s.get("start").getAsDouble() : 0;
            double end = isNumber(s, "end") ? s.get("end").getAsDouble() : start;
            Double confidence = words.isEmpty() ? null
                    : words.stream().mapToDouble(WordTimestamp::getConfidence).average().orElse(0);
            String speaker = s.has("speaker") && !s.get("speaker").isJsonNull() ? s.get("speaker").getAsString() : null;
            segments.add(new TranscriptionSegment(start, end, segText, confidence, speaker, words));
            if (!segText.isEmpty()) {
                text.append(text.length() > 0 ? " " : "").append(segText);
            }
            lastEnd = Math.max(lastEnd, end);
        }
        String language = root.has("language") && !root.get("language").isJsonNull()
                ? root.get("language").getAsString() : config.getLanguage();
        return new TranscriptionResult(text.toString(), language, durationSeconds > 0 ? durationSeconds : lastEnd, segments);
    }

    private static boolean isNumber(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isNumber();
    }

    private static void deleteQuietly(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            LOGGER.debug("Could not delete {}: {}", dir, e.getMessage());
        }
    }
}
