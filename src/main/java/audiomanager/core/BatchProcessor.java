package audiomanager.core;

import audiomanager.exceptions.AudioManagerException;
import audiomanager.exceptions.OutputIntegrityException;
import audiomanager.model.BatchFileItem;
import audiomanager.model.ProcessingConfig;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;
import audiomanager.model.WordTimestamp;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the batch: every queued file is admitted by the {@link MemoryAwareAdmissionController},
 * passes the enabled pipeline stages' before hooks, is converted by {@link AudioProcessor}, is
 * transcribed by {@link WhisperXTranscriptionService}, passes the stages' after hooks and has its
 * transcript written (txt, srt or json) into the output directory, next to the input by default.
 *
 * <p>At most {@link LicenseManager#getMaxParallelFiles()} files run at a time. The queue rows show
 * status and progress; the {@link FileTimingReport}s of the last batch are kept for the
 * performance report. Admission pauses and resumes are appended to
 * {@code ~/.audiomanager/telemetry.csv}.</p>
 */
public class BatchProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchProcessor.class);

    /** How often a file waiting for memory asks again. */
    private static final long ADMISSION_RETRY_MS = 250;

    private final AudioProcessor audioProcessor;
    private final WhisperXTranscriptionService transcriptionService;
    private final MemoryAwareAdmissionController admissionController;
    private final PluginRegistry pluginRegistry;
    private final Consumer<String> log;

    private final AtomicBoolean processing = new AtomicBoolean(false);
    private final List<FileTimingReport> lastReports = new CopyOnWriteArrayList<>();
    private volatile boolean cancelled;
    private volatile Thread coordinator;
    private volatile ExecutorService workers;
    private volatile long batchId;

    /**
     * @param audioProcessor converts the audio before transcription
     * @param transcriptionService transcribes the converted audio
     * @param admissionController admits files while memory allows
     * @param pluginRegistry the pipeline stages
     * @param log receives the lines for the user's log
     */
    public BatchProcessor(AudioProcessor audioProcessor, WhisperXTranscriptionService transcriptionService,
                          MemoryAwareAdmissionController admissionController, PluginRegistry pluginRegistry,
                          Consumer<String> log) {
        this.audioProcessor = audioProcessor;
        this.transcriptionService = transcriptionService;
        this.admissionController = admissionController;
        this.pluginRegistry = pluginRegistry;
        this.log = log;
    }

    /** @return whether a batch is running */
    public boolean isProcessing() {
        return processing.get();
    }

    /** @return one report per file of the last batch, in queue order */
    public List<FileTimingReport> getLastBatchReports() {
        return Collections.unmodifiableList(new ArrayList<>(lastReports));
    }

    /** @return the memory admission controller the batch uses */
    public MemoryAwareAdmissionController getAdmissionController() {
        return admissionController;
    }

    /** @return the pipeline stages' registry the batch uses */
    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }

    /**
     * Starts a batch in the background.
     *
     * @param items the queue rows, run in this order
     * @param processingConfig audio conversion settings; its output directory is also the transcripts'
     * @param transcriptionConfig transcription settings, including the transcript format
     * @param onFileDone called with each finished file's result (on a worker thread)
     * @param onBatchDone called once the batch has ended, finished or cancelled (on a worker thread)
     * @return false when a batch is already running
     */
    public boolean start(List<BatchFileItem> items, ProcessingConfig processingConfig,
                         TranscriptionConfig transcriptionConfig,
                         BiConsumer<BatchFileItem, TranscriptionResult> onFileDone, Runnable onBatchDone) {
        if (!processing.compareAndSet(false, true)) {
            return false;
        }
        cancelled = false;
        List<BatchFileItem> batch = new ArrayList<>(items);
        Thread thread = new Thread(() -> {
            try {
                runBatch(batch, processingConfig, transcriptionConfig, onFileDone);
            } catch (Exception e) {
                LOGGER.error("Batch stopped unexpectedly", e);
                log.accept("❌ Batch stopped: " + e.getMessage());
            } finally {
                processing.set(false);
                if (onBatchDone != null) {
                    onBatchDone.run();
                }
            }
        }, "batch-coordinator");
        thread.setDaemon(true);
        coordinator = thread;
        thread.start();
        return true;
    }

    /** Cancels the running batch: running files are stopped, waiting files are not started. */
    public void cancel() {
        if (!processing.get()) {
            return;
        }
        cancelled = true;
        log.accept("⏹️ Cancelling the batch...");
        Thread thread = coordinator;
        if (thread != null) {
            thread.interrupt();
        }
        ExecutorService pool = workers;
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private void runBatch(List<BatchFileItem> items, ProcessingConfig processingConfig,
                          TranscriptionConfig transcriptionConfig,
                          BiConsumer<BatchFileItem, TranscriptionResult> onFileDone) {
        long batchStart = System.currentTimeMillis();
        batchId = batchStart;
        lastReports.clear();
        admissionController.reset();
        int parallel = Math.max(1, LicenseManager.getInstance().getMaxParallelFiles());
        Semaphore slots = new Semaphore(parallel);
        AtomicInteger active = new AtomicInteger();
        AtomicInteger succeeded = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(parallel, r -> {
            Thread t = new Thread(r, "batch-worker");
            t.setDaemon(true);
            return t;
        });
        workers = pool;
        log.accept("🚀 Batch started: " + items.size() + " file(s), up to " + parallel + " at a time");
        String model = transcriptionConfig.getModel();
        boolean gpu = transcriptionService.isGpuEnabled();

        for (BatchFileItem item : items) {
            ui(() -> {
                item.setStatus("⏳ Waiting");
                item.setProgress(0);
            });
        }
        List<BatchFileItem> started = new ArrayList<>();
        try {
            for (int i = 0; i < items.size() && !cancelled; i++) {
                BatchFileItem item = items.get(i);
                FileTimingReport report = new FileTimingReport(item.getFileName(), batchStart);
                slots.acquire();
                if (item.getTotalAudioDurationSeconds() <= 0) {
                    item.setTotalAudioDurationSeconds(audioProcessor.getAudioDuration(item.getFile()));
                }
                boolean admitted = admit(item, model, gpu, active, parallel, items.size() - i);
                if (cancelled) {
                    if (admitted) {
                        admissionController.releaseFile(item.getFileName());
                    }
                    slots.release();
                    break;
                }
                report.recordStage("queue_wait", batchStart, System.currentTimeMillis() - batchStart);
                lastReports.add(report);
                started.add(item);
                active.incrementAndGet();
                int queued = items.size() - i - 1;
                pool.execute(() -> {
                    try {
                        if (processFile(item, report, processingConfig, transcriptionConfig, onFileDone)) {
                            succeeded.incrementAndGet();
                        }
                    } finally {
                        active.decrementAndGet();
                        if (admitted) {
                            release(item, active.get(), parallel, queued);
                        }
                        slots.release();
                    }
                });
            }
        } catch (InterruptedException e) {
            LOGGER.debug("Batch coordinator interrupted (cancel)");
        } finally {
            pool.shutdown();
            // Waits for the running files even when cancel interrupts this thread, so the batch
            // only counts as ended once they have stopped.
            boolean terminated = false;
            while (!terminated) {
                try {
                    terminated = pool.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LOGGER.debug("Batch coordinator interrupted while waiting (cancel)");
                }
                if (!terminated && cancelled) {
                    pool.shutdownNow();
                }
            }
            workers = null;
        }
        for (BatchFileItem item : items) {
            if (!started.contains(item)) {
                ui(() -> item.setStatus("⏹️ Cancelled"));
            }
        }
        long seconds = (System.currentTimeMillis() - batchStart) / 1000;
        int failed = started.size() - succeeded.get();
        log.accept((cancelled ? "⏹️ Batch cancelled: " : "🏁 Batch finished: ") + succeeded.get() + " done, "
                + failed + " failed or stopped, " + (items.size() - started.size()) + " not started ("
                + AudioProcessor.formatDuration(seconds) + ")");
    }

    /**
     * Waits until the admission controller admits the file. A file that does not fit even while
     * nothing else runs is started without admission, as no memory can be freed for it.
     *
     * @return whether the file was admitted (and must be released)
     */
    private boolean admit(BatchFileItem item, String model, boolean gpu, AtomicInteger active,
                          int parallel, int queued) throws InterruptedException {
        while (!cancelled) {
            boolean wasPaused = admissionController.isAdmissionPaused();
            if (admissionController.tryAdmit(item, model, gpu)) {
                return true;
            }
            if (!wasPaused && admissionController.isAdmissionPaused()) {
                if (active.get() > 0) {
                    log.accept("⚠️ Memory budget full: " + item.getFileName() + " waits for running files to finish");
                }
                writeTelemetry("ADMISSION_PAUSED", "Memory budget full before " + item.getFileName(),
                        parallel, active.get(), active.get(), queued);
            }
            if (active.get() == 0) {
                log.accept("⚠️ " + item.getFileName() + " needs more than the memory budget: starting it alone");
                return false;
            }
            Thread.sleep(ADMISSION_RETRY_MS);
        }
        return false;
    }

    private void release(BatchFileItem item, int active, int parallel, int queued) {
        boolean wasPaused = admissionController.isAdmissionPaused();
        admissionController.releaseFile(item.getFileName());
        if (wasPaused && !admissionController.isAdmissionPaused()) {
            writeTelemetry("ADMISSION_RESUMED", "Memory freed by " + item.getFileName(),
                    active, parallel, active, queued);
        }
    }

    /** @return whether the file's transcript was written */
    private boolean processFile(BatchFileItem item, FileTimingReport report, ProcessingConfig processingConfig,
                                TranscriptionConfig transcriptionConfig,
                                BiConsumer<BatchFileItem, TranscriptionResult> onFileDone) {
        long fileStart = System.currentTimeMillis();
        Usage usage = new Usage();
        String processedAudio = null;
        ProcessingConfig pc = processingConfig;
        try {
            if (cancelled) {
                throw new InterruptedException();
            }
            List<PipelineStage> stages = pluginRegistry.getEnabledPlugins();
            for (PipelineStage stage : stages) {
                pc = stage.beforeTranscription(item, pc, transcriptionConfig);
            }

            ui(() -> item.setStatus("🔄 Converting"));
            long t = System.currentTimeMillis();
            AudioProcessor.ProcessingResult processed;
            try {
                processed = audioProcessor.processAudioWithVolumeOptimization(item.getFile(), pc,
                        p -> progress(item, p * 0.3, usage));
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                throw new AudioManagerException("Conversion failed: " + e.getMessage(),
                        "❌ " + item.getFileName() + " could not be converted: " + lastLine(e.getMessage()), false, e);
            }
            processedAudio = processed.getOutputPath();
            report.recordStage("preprocessing", t, System.currentTimeMillis() - t);

            ui(() -> item.setStatus("🎙️ Transcribing"));
            t = System.currentTimeMillis();
            TranscriptionResult result = transcriptionService.transcribe(processedAudio, transcriptionConfig,
                    p -> progress(item, 0.3 + p * 0.6, usage), 1.0);
            report.recordStage("transcription_wall_clock", t, System.currentTimeMillis() - t);
            for (Map.Entry<String, Long> stage : transcriptionService.getLastPythonStageTimingsMs().entrySet()) {
                report.recordStage(stage.getKey(), t, stage.getValue());
            }

            for (PipelineStage stage : stages) {
                result = stage.afterTranscription(item, result, pc, transcriptionConfig);
            }

            Path transcript = transcriptPath(item.getFile(), pc.getOutputDirectory(), transcriptionConfig.getOutputFormat());
            writeTranscript(result, transcriptionConfig, transcript);
            if (!Files.isRegularFile(transcript)) {
                throw new OutputIntegrityException(transcript.toString(), "Transcript missing after writing: " + transcript,
                        "❌ The transcript of " + item.getFileName() + " was not written to " + transcript);
            }
            progress(item, 1.0, usage);
            ui(() -> item.setStatus("✅ Completed"));
            int words = result.getText().isBlank() ? 0 : result.getText().trim().split("\\s+").length;
            log.accept("✅ " + item.getFileName() + " → " + transcript + " (" + words + " words)");
            if (onFileDone != null) {
                onFileDone.accept(item, result);
            }
            return true;
        } catch (InterruptedException e) {
            report.setFailure(new CancellationException("Cancelled by the user"));
            ui(() -> item.setStatus("⏹️ Cancelled"));
            log.accept("⏹️ " + item.getFileName() + " cancelled");
            return false;
        } catch (Exception e) {
            if (cancelled) {
                report.setFailure(new CancellationException("Cancelled by the user"));
                ui(() -> item.setStatus("⏹️ Cancelled"));
                return false;
            }
            String message;
            if (e instanceof AudioManagerException ame) {
                message = ame.getUserMessage();
                LOGGER.warn("File {} failed: {}", item.getFileName(), e.getMessage());
            } else {
                message = "❌ " + item.getFileName() + " failed: " + e.getMessage();
                LOGGER.error("File {} failed", item.getFileName(), e);
            }
            report.setFailure(e);
            ui(() -> item.setStatus(message.startsWith("❌") ? message : "❌ " + message));
            log.accept(message);
            return false;
        } finally {
            report.setTotalMillis(System.currentTimeMillis() - fileStart);
            usage.sample();
            usage.applyTo(report);
            if (transcriptionService.isGpuEnabled()) {
                GpuConfig gpu = GpuConfig.getInstance();
                report.setGpu(gpu.getGpuName(), gpu.getGpuMemoryMB(), gpu.getComputeCapability());
            }
            if (processedAudio != null && !pc.isKeepProcessedAudio()) {
                new File(processedAudio).delete();
            }
        }
    }

    private void progress(BatchFileItem item, double value, Usage usage) {
        usage.sample();
        ui(() -> item.setProgress(Math.min(1.0, value)));
    }

    private static String lastLine(String text) {
        if (text == null) {
            return "unknown error";
        }
        String last = "";
        for (String line : text.split("\n")) {
            if (!line.isBlank()) {
                last = line.trim();
            }
        }
        return last;
    }

    private static void ui(Runnable update) {
        if (Platform.isFxApplicationThread()) {
            update.run();
        } else {
            Platform.runLater(update);
        }
    }

    // ==================== Transcript files ====================

    /**
     * The transcript's path: the input's name with the format's extension, in the output
     * directory or, when none is set, next to the input.
     *
     * @param input the audio file
     * @param outputDirectory the chosen output directory, or null/blank
     * @param format txt, srt or json (null is txt)
     * @return the transcript's path
     */
    public static Path transcriptPath(File input, String outputDirectory, String format) {
        String name = input.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        Path dir = outputDirectory != null && !outputDirectory.isBlank()
                ? Paths.get(outputDirectory) : input.getAbsoluteFile().toPath().getParent();
        return dir.resolve(base + "." + (format != null ? format.toLowerCase() : "txt"));
    }

    /**
     * Writes a transcript in the config's format: txt (the text), srt (subtitles of at most
     * srtMaxChars per line and srtMaxLines per cue) or json (text, language, duration, segments and words).
     *
     * @param result the transcript
     * @param config the format and subtitle limits
     * @param target where to write
     * @throws IOException when the file cannot be written
     */
    public static void writeTranscript(TranscriptionResult result, TranscriptionConfig config, Path target)
            throws IOException {
        String format = config.getOutputFormat() != null ? config.getOutputFormat().toLowerCase() : "txt";
        String content = switch (format) {
            case "srt" -> toSrt(result, config.getSrtMaxChars(), config.getSrtMaxLines());
            case "json" -> toJson(result);
            default -> result.getText() + "\n";
        };
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.writeString(target, content, StandardCharsets.UTF_8);
    }

    /**
     * Formats subtitles: each segment's words are wrapped into lines of at most {@code maxChars}
     * characters (a longer word stands alone) and cues of at most {@code maxLines} lines, timed by
     * the words' times or, without them, by the share of the segment's characters.
     *
     * @param result the transcript
     * @param maxChars the most characters in one line
     * @param maxLines the most lines in one cue
     * @return the SRT text
     */
    public static String toSrt(TranscriptionResult result, int maxChars, int maxLines) {
        int chars = maxChars > 0 ? maxChars : 42;
        int lines = maxLines > 0 ? maxLines : 2;
        StringBuilder srt = new StringBuilder();
        int index = 1;
        for (TranscriptionSegment segment : result.getSegments()) {
            List<String> tokens = new ArrayList<>();
            List<double[]> times = new ArrayList<>();
            if (segment.hasWords()) {
                for (WordTimestamp w : segment.getWords()) {
                    tokens.add(w.getWord());
                    times.add(new double[] {w.getStart(), w.getEnd()});
                }
            } else {
                String text = segment.getText().trim();
                if (text.isEmpty()) {
                    continue;
                }
                double span = segment.getEnd() - segment.getStart();
                int offset = 0;
                for (String token : text.split("\\s+")) {
                    int begin = text.indexOf(token, offset);
                    offset = begin + token.length();
                    tokens.add(token);
                    times.add(new double[] {segment.getStart() + span * begin / text.length(),
                            segment.getStart() + span * offset / text.length()});
                }
            }
            List<String> cueLines = new ArrayList<>();
            StringBuilder line = new StringBuilder();
            int cueStart = 0;
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (line.length() > 0 && line.length() + 1 + token.length() > chars) {
                    cueLines.add(line.toString());
                    line.setLength(0);
                    if (cueLines.size() == lines) {
                        appendCue(srt, index++, times.get(cueStart)[0], times.get(i - 1)[1], cueLines);
                        cueLines.clear();
                        cueStart = i;
                    }
                }
                line.append(line.length() > 0 ? " " : "").append(token);
            }
            if (line.length() > 0) {
                cueLines.add(line.toString());
            }
            if (!cueLines.isEmpty()) {
                appendCue(srt, index++, times.get(cueStart)[0], times.get(tokens.size() - 1)[1], cueLines);
            }
        }
        return srt.toString();
    }

    private static void appendCue(StringBuilder srt, int index, double start, double end, List<String> lines) {
        srt.append(index).append('\n')
                .append(srtTime(start)).append(" --> ").append(srtTime(end)).append('\n')
                .append(String.join("\n", lines)).append("\n\n");
    }

    private static String srtTime(double seconds) {
        long ms = Math.round(Math.max(0, seconds) * 1000);
        return String.format("%02d:%02d:%02d,%03d", ms / 3_600_000, (ms / 60_000) % 60, (ms / 1000) % 60, ms % 1000);
    }

    /**
     * Formats the transcript as JSON: text, language, duration and the segments with their words.
     *
     * @param result the transcript
     * @return the JSON text
     */
    public static String toJson(TranscriptionResult result) {
        JsonObject root = new JsonObject();
        root.addProperty("text", result.getText());
        root.addProperty("language", result.getLanguage());
        root.addProperty("duration", result.getDuration());
        JsonArray segments = new JsonArray();
        for (TranscriptionSegment s : result.getSegments()) {
            JsonObject seg = new JsonObject();
            seg.addProperty("start", s.getStart());
            seg.addProperty("end", s.getEnd());
            seg.addProperty("text", s.getText());
            if (s.getConfidence() != null) {
                seg.addProperty("confidence", s.getConfidence());
            }
            if (s.getSpeaker() != null) {
                seg.addProperty("speaker", s.getSpeaker());
            }
            JsonArray words = new JsonArray();
            for (WordTimestamp w : s.getWords()) {
                JsonObject word = new JsonObject();
                word.addProperty("word", w.getWord());
                word.addProperty("start", w.getStart());
                word.addProperty("end", w.getEnd());
                word.addProperty("score", w.getConfidence());
                words.add(word);
            }
            seg.add("words", words);
            segments.add(seg);
        }
        root.add("segments", segments);
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    // ==================== Telemetry ====================

    private void writeTelemetry(String reasonCode, String description, int concurrencyBefore, int concurrencyAfter,
                                int activeWorkers, int queueSize) {
        Runtime rt = Runtime.getRuntime();
        double systemMemoryPct = 0;
        double cpuPct = 0;
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
            long total = os.getTotalMemorySize();
            systemMemoryPct = total > 0 ? 100.0 * (total - os.getFreeMemorySize()) / total : 0;
            cpuPct = Math.max(0, os.getCpuLoad() * 100);
        }
        TelemetryRecord record = new TelemetryRecord.Builder()
                .timestamp(System.currentTimeMillis())
                .systemMemoryPct(systemMemoryPct)
                .jvmMemoryPct(100.0 * (rt.totalMemory() - rt.freeMemory()) / rt.maxMemory())
                .cpuUsagePct(cpuPct)
                .admissionMemoryPct(admissionController.getMemoryUsageRatio() * 100)
                .targetConcurrencyBefore(concurrencyBefore)
                .targetConcurrencyAfter(concurrencyAfter)
                .activeWorkers(activeWorkers)
                .queueSize(queueSize)
                .reasonCode(reasonCode)
                .reasonDescription(description)
                .batchId(batchId)
                .build();
        Path file = Paths.get(System.getProperty("user.home"), ".audiomanager", "telemetry.csv");
        synchronized (BatchProcessor.class) {
            try {
                Files.createDirectories(file.getParent());
                String text = (Files.exists(file) ? "" : TelemetryRecord.getCsvHeader() + "\n") + record.toCsv() + "\n";
                Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                LOGGER.warn("Could not write telemetry to {}: {}", file, e.getMessage());
            }
        }
    }

    /** Peak heap and mean system CPU load seen while a file runs. */
    private static final class Usage {
        private long peakHeapMB;
        private double cpuSum;
        private int cpuSamples;

        synchronized void sample() {
            Runtime rt = Runtime.getRuntime();
            peakHeapMB = Math.max(peakHeapMB, (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
            if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
                double load = os.getCpuLoad();
                if (load >= 0) {
                    cpuSum += load * 100;
                    cpuSamples++;
                }
            }
        }

        synchronized void applyTo(FileTimingReport report) {
            report.setPeakHeapUsedMB(peakHeapMB);
            report.setAvgCpuLoadPercent(cpuSamples > 0 ? cpuSum / cpuSamples : 0);
        }
    }
}
