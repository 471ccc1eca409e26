/*
 * Converts an audio file with FFmpeg and can first measure its loudness to choose a volume boost.
 * processAudioWithVolumeOptimization optionally runs a loudnorm measuring pass (analyzeVolume,
 * then parseVolumeAnalysis), turns the measured integrated loudness into a clamped dB boost,
 * copies the config with that boost, and hands off to processAudioToWav. processAudioToWav builds
 * a uniquely named output path and an FFmpeg argument list with a filter chain taken from the
 * config. It runs FFmpeg through ProcessRunner while buffering the output and turning time stamps
 * into progress, then asks FFprobe for the duration of the result. Each call builds its own
 * buffers, and instances share only the injected dependency manager and static constants.
 */
package audiomanager.core;

import audiomanager.model.ProcessingConfig;
import audiomanager.util.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core for processing audio.
 * Handle audio processing using FFmpeg for accurate and efficient processing.
 */
public class AudioProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AudioProcessor.class);

    // Loudness normalization targets
    private static final String TARGET_LOUDNESS = "-16";
    /**
     * These targets are strings because analyzeVolume and buildFfmpegCommand concatenate them
     * straight into loudnorm arguments; TARGET_LOUDNESS above is also read with
     * Double.parseDouble, so it must stay a plain number.
     */
    private static final String TARGET_TRUE_PEAK = "-1.5";
    private static final String TARGET_LRA = "11";

    // Volume boost constants
    private static final double DEFAULT_VOLUME_BOOST = 0.0;
    /**
     * These bounds apply only to the boost computed in getOptimalVolumeSettings; a boost taken
     * straight from the config reaches the volume filter as it is.
     */
    private static final double MAX_VOLUME_BOOST = 20.0;
    private static final double MIN_VOLUME_BOOST = -20.0;

    /**
     * Limit for the FFmpeg processing and analysis runs; the FFprobe queries use their own
     * 10-second limit.
     */
    private static final int TIMEOUT_SECONDS = 300; // 5 minutes
    private static final int BUFFER_SIZE = 8192;

    // Dependencies (injected)
    private final DependencyManager dependencyManager;
    private final ErrorReporter errorReporter;

    // Progress tracking
    public interface ProgressCallback {
        /**
         * processAudioToWav reports 0.1 at start, 0.1 to 0.95 while FFmpeg runs and 1.0 at the
         * end; through processAudioWithVolumeOptimization a caller first sees 0.05, and 0.15 after
         * a valid analysis, followed by 0.1.
         */
        void updateProgress(double progress); // 0.0 - 1.0
    }

    /**
     * The methods in this class only ever call updateProgress, including on callbacks of this
     * type.
     */
    public interface StageAwareCallback extends ProgressCallback {
        void onStageStart(String stageName, double overallProgress);
    }

    // Precompiled regexes for the JSON that FFmpeg's loudnorm prints with print_format=json
    private static final Pattern LOUDNESS_PATTERN = Pattern.compile("\"input_i\"\\s*:\\s*\"([-+]?[0-9.]+)\"");
    /**
     * Each pattern captures only a quoted value made of an optional sign, digits and dots; a value
     * such as "-inf" does not match, while a malformed one like "1.2.3" matches and is then
     * rejected by Double.parseDouble.
     */
    private static final Pattern TRUE_PEAK_PATTERN = Pattern.compile("\"input_tp\"\\s*:\\s*\"([-+]?[0-9.]+)\"");
    private static final Pattern LRA_PATTERN = Pattern.compile("\"input_lra\"\\s*:\\s*\"([-+]?[0-9.]+)\"");
    private static final Pattern THRESHOLD_PATTERN = Pattern.compile("\"input_thresh\"\\s*:\\s*\"([-+]?[0-9.]+)\"");
    private static final Pattern OFFSET_PATTERN = Pattern.compile("\"target_offset\"\\s*:\\s*\"([-+]?[0-9.]+)\"");

    /**
     * Initialize AudioProcessor with dependencies.
     *
     * @param dependencyManager Dependency manager for FFmpeg paths
     * @param errorReporter Error reporter for error tracking
     */
    public AudioProcessor(DependencyManager dependencyManager, ErrorReporter errorReporter) {
        this.dependencyManager = dependencyManager;
        this.errorReporter = errorReporter;
        LOGGER.debug("AudioProcessor initialized");
    }

    /**
     * Process audio file with specified configuration.
     * Convert to WAV format with optional volume adjustments.
     *
     * @param inputFile Input audio file
     * @param config Processing configuration
     * @param progressCallback Progress callback (optional)
     * @return Processing result with output path
     * @throws Exception if processing fails
     */
    public ProcessingResult processAudioToWav(File inputFile, ProcessingConfig config,
                                             ProgressCallback progressCallback) throws Exception {
        // The first progress report goes out before the FFmpeg path is checked, so a caller can
        // see 0.1 followed by an exception.
        if (progressCallback != null) {
            progressCallback.updateProgress(0.1);
        }

        // Get FFmpeg path
        String ffmpegPath = dependencyManager.getFFmpegPath();
        // Checked before any directory is created, so a missing FFmpeg path leaves the file system
        // untouched.
        if (ffmpegPath == null || ffmpegPath.isBlank()) {
            throw new IOException("FFmpeg path is not configured");
        }

        // Build output path
        Path outputPath = buildOutputPath(inputFile, config);
        // Creates the target folder and any missing parents before FFmpeg writes the output file.
        Files.createDirectories(outputPath.getParent());

        // Build FFmpeg command
        List<String> command = buildFfmpegCommand(ffmpegPath, inputFile, outputPath, config);

        LOGGER.debug("Processing audio: {} -> {}", inputFile.getName(), outputPath);

        // Execute FFmpeg command with progress tracking
        StringBuilder output = new StringBuilder();
        // Every line is kept for the error message; progress is parsed only when a callback
        // exists, and lines that give -1 report nothing.
        Consumer<String> outputConsumer = line -> {
            output.append(line).append("\n");
            if (progressCallback != null) {
                double progress = parseProgress(line);
                if (progress >= 0) {
                    // Example: a line with time=00:30:00.00 parses to 0.5, which is reported as
                    // 0.1 + 0.5 * 0.85 = 0.525.
                    progressCallback.updateProgress(0.1 + (progress * 0.85)); // Map to 0.1-0.95 range
                }
            }
        };

        // The same environment call is used for every FFmpeg and FFprobe run in this class.
        Map<String, String> env = dependencyManager.withFfmpegOnPath(null);
        // Success is decided only by the returned exit code; the consumer receives the process
        // output line by line.
        int exitCode = ProcessRunner.runCommand(
                command,
                TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
                outputConsumer,
                env
        );

        // A non-zero exit becomes an IOException that carries FFmpeg's full buffered output, so
        // the caller gets FFmpeg's own diagnostics.
        if (exitCode != 0) {
            String errorOutput = output.toString();
            LOGGER.error("FFmpeg processing failed (exit {}): {}", exitCode, errorOutput);
            throw new IOException("FFmpeg processing failed with exit code " + exitCode + "\n" + errorOutput);
        }

        // 1.0 is reported before the duration probe, so the caller sees completion even if FFprobe
        // is slow or fails.
        if (progressCallback != null) {
            progressCallback.updateProgress(1.0);
        }

        // Get duration
        double duration = getAudioDuration(outputPath.toFile());

        // The duration is 0.0 whenever FFprobe is unavailable or fails, because getAudioDuration
        // swallows those errors.
        return new ProcessingResult(outputPath.toString(), duration);
    }

    /**
     * Process audio with optional automatic volume optimization.
     * When auto-volume is enabled, analyzes the file first, then processes with an optimal boost.
     *
     * @param inputFile        Input audio file
     * @param config           Processing configuration
     * @param progressCallback Progress callback (optional)
     * @return Processing result with output path
     * @throws Exception if processing fails
     */
    public ProcessingResult processAudioWithVolumeOptimization(File inputFile, ProcessingConfig config,
                                                               ProgressCallback progressCallback) throws Exception {
        if (progressCallback != null) {
            progressCallback.updateProgress(0.05);
        }

        // The configured boost is the fallback and is replaced only when the analysis comes back
        // valid.
        double recommendedBoost = config.getVolumeBoost();
        if (config.isAutoVolumeOptimizationEnabled()) {
            // An unset FFmpeg path makes analyzeVolume throw, which propagates out of here; a
            // failed FFmpeg run instead returns null and takes the fallback branch.
            VolumeAnalysisResult analysis = analyzeVolume(inputFile);
            if (analysis != null && analysis.isValid()) {
                // Example: a measured -26 LUFS gives -16 - (-26) = 10 dB.
                VolumeOptimizationResult optimization = getOptimalVolumeSettings(analysis);
                // A non-zero boost here also turns off loudnorm in buildFfmpegCommand, which
                // normalizes only when the boost equals DEFAULT_VOLUME_BOOST.
                recommendedBoost = optimization.recommendedBoost;
                LOGGER.info("Auto volume optimization: current={} LUFS, recommended boost={} dB",
                        String.format("%.1f", analysis.integratedLoudness),
                        String.format("%.1f", recommendedBoost));
                if (progressCallback != null) {
                    progressCallback.updateProgress(0.15);
                }
            } else {
                // Reached when the analysis returned null or found no parsable integrated
                // loudness.
                LOGGER.warn("Auto volume optimization failed, using configured boost: {} dB", config.getVolumeBoost());
            }
        }

        // Create a new ProcessingConfig with the optimized boost
        ProcessingConfig optimizedConfig = new ProcessingConfig.Builder()
                .outputDirectory(config.getOutputDirectory())
                .outputFormat(config.getOutputFormat())
                .bitrate(config.getBitrate())
                .volumeBoost(recommendedBoost)
                .silenceThreshold(config.getSilenceThreshold())
                .silenceDuration(config.getSilenceDuration())
                .noiseReduction(config.isNoiseReduction())
                .removeSilence(config.isRemoveSilence())
                .normalize(config.isNormalize())
                .keepProcessedAudio(config.isKeepProcessedAudio())
                .transcriptionEnabled(config.isTranscriptionEnabled())
                .autoVolumeOptimizationEnabled(config.isAutoVolumeOptimizationEnabled())
                .build();

        // Delegate to main processing method
        return processAudioToWav(inputFile, optimizedConfig, progressCallback);
    }

    /**
     * Analyze audio volume using FFmpeg loudnorm filter.
     * Useful for determining optimal volume boost settings.
     *
     * @param audioFile Audio file to analyze
     * @return Volume analysis result or null if analysis failed
     * @throws Exception if analysis fails
     */
    public VolumeAnalysisResult analyzeVolume(File audioFile) throws Exception {
        // Unlike the other failures of this method, a missing FFmpeg path throws instead of
        // returning null.
        String ffmpegPath = dependencyManager.getFFmpegPath();
        if (ffmpegPath == null || ffmpegPath.isBlank()) {
            throw new IOException("FFmpeg path is not configured");
        }

        List<String> command = new ArrayList<>();
        command.add(ffmpegPath);
        command.add("-i");
        command.add(audioFile.getAbsolutePath());
        command.add("-af");
        // print_format=json makes loudnorm print the input_i, input_tp, input_lra, input_thresh
        // and target_offset values that parseVolumeAnalysis searches for.
        command.add("loudnorm=I=" + TARGET_LOUDNESS + ":LRA=" + TARGET_LRA + ":TP=" + TARGET_TRUE_PEAK + ":print_format=json");
        // The null muxer with "-" as output decodes the whole file without writing anything, so
        // this pass only produces statistics.
        command.add("-f");
        command.add("null");
        command.add("-");

        LOGGER.debug("Analyzing volume for: {}", audioFile.getName());

        // The output is buffered in full and parsed only after the process has exited.
        StringBuilder output = new StringBuilder();
        Map<String, String> env = dependencyManager.withFfmpegOnPath(null);
        int exitCode = ProcessRunner.runCommand(
                command,
                TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
                line -> output.append(line).append("\n"),
                env
        );

        // Returning null rather than throwing lets processAudioWithVolumeOptimization fall back to
        // the configured boost.
        if (exitCode != 0) {
            LOGGER.warn("Volume analysis failed (exit {}): {}", exitCode, output);
            return null;
        }

        // A zero exit code does not guarantee a usable result, so callers must still check
        // isValid().
        return parseVolumeAnalysis(output.toString());
    }

    /**
     * Parse volume analysis output from FFmpeg.
     */
    private VolumeAnalysisResult parseVolumeAnalysis(String output) {
        // Each key is searched on its own with find(), so the first occurrence in the whole
        // output wins. Any key that does not appear leaves its field at 0.0; without a measured
        // integrated loudness (e.g. "-inf" for silence) the result stays invalid.
        VolumeAnalysisResult result = new VolumeAnalysisResult();

        // Only integrated loudness sets valid; a parse failure in any of the other four fields
        // keeps the result valid with that field at 0.0.
        Matcher m = LOUDNESS_PATTERN.matcher(output);
        if (m.find()) {
            try {
                result.integratedLoudness = Double.parseDouble(m.group(1));
                // Set only after the parse succeeds, so a NumberFormatException leaves the result
                // invalid.
                result.valid = true;
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse integrated loudness: {}", m.group(1));
            }
        }

        m = TRUE_PEAK_PATTERN.matcher(output);
        if (m.find()) {
            try {
                result.truePeak = Double.parseDouble(m.group(1));
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse true peak: {}", m.group(1));
            }
        }

        m = LRA_PATTERN.matcher(output);
        if (m.find()) {
            try {
                result.loudnessRange = Double.parseDouble(m.group(1));
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse loudness range: {}", m.group(1));
            }
        }

        m = THRESHOLD_PATTERN.matcher(output);
        if (m.find()) {
            try {
                result.threshold = Double.parseDouble(m.group(1));
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse threshold: {}", m.group(1));
            }
        }

        m = OFFSET_PATTERN.matcher(output);
        if (m.find()) {
            try {
                result.offset = Double.parseDouble(m.group(1));
            } catch (NumberFormatException e) {
                LOGGER.debug("Failed to parse offset: {}", m.group(1));
            }
        }

        return result;
    }

    /**
     * Get optimal volume settings based on analysis results.
     */
    public VolumeOptimizationResult getOptimalVolumeSettings(VolumeAnalysisResult analysis) {
        // Without a usable measurement the result recommends no change and is itself marked
        // invalid.
        if (analysis == null || !analysis.isValid()) {
            return new VolumeOptimizationResult(0.0, 0.0, 0.0, false);
        }

        double currentLoudness = analysis.integratedLoudness;
        double targetLoudness = Double.parseDouble(TARGET_LOUDNESS);
        // Examples: -23 LUFS gives 7 dB, -10 LUFS gives -6 dB, and -45 LUFS gives 29 dB, which the
        // clamp below cuts to 20.
        double recommendedBoost = targetLoudness - currentLoudness;

        // Clamp to reasonable limits
        recommendedBoost = Math.max(MIN_VOLUME_BOOST,
                Math.min(MAX_VOLUME_BOOST, recommendedBoost));

        // Avoid recommending tiny adjustments; treat |boost| < 0.5 as 0
        if (Math.abs(recommendedBoost) < 0.5) {
            // Example: -16.3 LUFS gives 0.3 dB, which becomes 0.0, so the rebuilt config can still
            // use loudnorm if normalize is on.
            recommendedBoost = 0.0;
        }

        // currentLoudness is the raw measurement even when the boost was clamped or zeroed.
        return new VolumeOptimizationResult(recommendedBoost, currentLoudness, targetLoudness, true);
    }

    /**
     * Build FFmpeg command for audio processing.
     */
    private List<String> buildFfmpegCommand(String ffmpegPath, File inputFile, Path outputPath,
                                           ProcessingConfig config) {
        // Order: input, optional -af, then -f and codec options, -y, and the output path last, so
        // every option after the input applies to the output.
        List<String> command = new ArrayList<>();

        command.add(ffmpegPath);
        command.add("-i");
        command.add(inputFile.getAbsolutePath());

        // Build audio filter chain
        StringBuilder filterChain = new StringBuilder();

        // Volume boost
        if (config.getVolumeBoost() != DEFAULT_VOLUME_BOOST) {
            // Each stage adds a comma only when something is already in the chain; FFmpeg runs the
            // filters in this order: gain or loudnorm, then denoise, then silence removal.
            if (filterChain.length() > 0) filterChain.append(",");
            // StringBuilder prints the double as it is, so a boost of 10 becomes "volume=10.0dB"
            // and -3.5 becomes "volume=-3.5dB".
            filterChain.append("volume=").append(config.getVolumeBoost()).append("dB");
        }

        // Normalize (loudness normalization)
        // Only normalize if no explicit volume boost is set
        if (config.isNormalize() && config.getVolumeBoost() == DEFAULT_VOLUME_BOOST) {
            if (filterChain.length() > 0) filterChain.append(",");
            // Produces "loudnorm=I=-16:TP=-1.5:LRA=11", a single-pass normalization that does not
            // use the values measured by analyzeVolume.
            filterChain.append("loudnorm=I=").append(TARGET_LOUDNESS)
                      .append(":TP=").append(TARGET_TRUE_PEAK)
                      .append(":LRA=").append(TARGET_LRA);
        }

        // Noise reduction (FFT-based denoiser)
        if (config.isNoiseReduction()) {
            if (filterChain.length() > 0) filterChain.append(",");
            // Fixed afftdn settings: noise reduction 20 dB with a noise floor of -20 dB.
            filterChain.append("afftdn=nr=20:nf=-20");
        }

        // Silence removal (silence remove filter)
        if (config.isRemoveSilence()) {
            if (filterChain.length() > 0) filterChain.append(",");
            // Zero counts as unset, so a threshold of 0 and a duration of 0.5 give
            // start_threshold=-45.0dB, start_silence=0.5 and the same values for the stop side.
            double threshold = config.getSilenceThreshold() != 0.0 ? config.getSilenceThreshold() : -45.0;
            double duration = config.getSilenceDuration() != 0.0 ? config.getSilenceDuration() : 1.0;
            filterChain.append("silenceremove=")
                      .append("start_threshold=").append(threshold).append("dB:")
                      .append("start_silence=").append(duration).append(":")
                      .append("start_mode=1:")
                      .append("stop_threshold=").append(threshold).append("dB:")
                      .append("stop_silence=").append(duration).append(":")
                      .append("stop_mode=1");
        }

        // With no stage selected, -af is left out and FFmpeg only converts the format.
        if (filterChain.length() > 0) {
            command.add("-af");
            command.add(filterChain.toString());
        }

        // Output format
        String format = config.getOutputFormat() != null ? config.getOutputFormat().toLowerCase() : "wav";
        // The format is lowercased the same way as in buildOutputPath, so the file extension and
        // the muxer name always match.
        command.add("-f");
        command.add(format);

        // Codec/bitrate settings
        if ("mp3".equals(format) && config.getBitrate() != null) {
            // A bitrate is passed only for mp3 output; other formats ignore it.
            command.add("-b:a");
            command.add(config.getBitrate());
        }

        // Compression level for lossless formats
        if ("wav".equals(format) || "flac".equals(format)) {
            // Added only for wav and flac output.
            command.add("-compression_level");
            command.add("6");
        }

        // Overwrite if exists
        command.add("-y");

        // Output file
        command.add(outputPath.toString());

        return command;
    }

    /**
     * Build output path for processed audio.
     */
    private Path buildOutputPath(File inputFile, ProcessingConfig config) {
        // Only the last extension is removed, so "a.b.mp3" keeps "a.b".
        String baseName = getBaseName(inputFile.getName());
        String format = config.getOutputFormat() != null ?
                       config.getOutputFormat().toLowerCase() : "wav";

        // Generate unique suffix to avoid collisions
        String uniqueToken = UUID.randomUUID().toString().substring(0, 8);
        // Example: "talk.mp3" with the default format gives "talk_processed_1a2b3c4d.wav"; the
        // eight characters are the first block of a random UUID, so repeated runs do not overwrite
        // each other.
        String fileName = baseName + "_processed_" + uniqueToken + "." + format;

        // An empty directory string counts as unset, and the file goes next to the input.
        if (config.getOutputDirectory() != null && !config.getOutputDirectory().isEmpty()) {
            return Paths.get(config.getOutputDirectory(), fileName);
        } else {
            // This branch needs the input path to have a parent directory.
            return inputFile.toPath().getParent().resolve(fileName);
        }
    }

    /**
     * Get audio file duration using FFprobe.
     */
    public double getAudioDuration(File audioFile) {
        // Every failure returns 0.0, so callers cannot tell "unknown" apart from a zero-length
        // file.
        String ffprobePath = dependencyManager.getFFprobePath();
        if (ffprobePath == null || ffprobePath.isBlank()) {
            LOGGER.debug("FFprobe path not available");
            return 0.0;
        }

        try {
            List<String> command = new ArrayList<>();
            command.add(ffprobePath);
            command.add("-v");
            command.add("error");
            command.add("-show_entries");
            command.add("format=duration");
            command.add("-of");
            // With wrappers and keys off, FFprobe prints only the bare duration value on its own
            // line.
            command.add("default=noprint_wrappers=1:nokey=1");
            command.add(audioFile.getAbsolutePath());

            StringBuilder output = new StringBuilder();
            Map<String, String> env = dependencyManager.withFfmpegOnPath(null);
            // A 10-second limit for this metadata query.
            int exitCode = ProcessRunner.runCommand(
                    command,
                    10,
                    TimeUnit.SECONDS,
                    line -> output.append(line).append("\n"),
                    env
            );

            if (exitCode != 0) {
                return 0.0;
            }

            String durationStr = output.toString().trim();
            if (durationStr.isEmpty()) {
                return 0.0;
            }

            // A non-numeric reply throws NumberFormatException, which the catch below turns into
            // 0.0.
            return Double.parseDouble(durationStr);
        } catch (Exception e) {
            LOGGER.debug("Failed to get audio duration: {}", e.getMessage());
            return 0.0;
        }
    }

    /**
     * Get audio file information (duration, codec, sample rate and channels) using FFprobe.
     */
    public AudioInfo getAudioInfo(File audioFile) {
        // Returns null when FFprobe is missing, exits non-zero or throws; otherwise an AudioInfo
        // whose valid flag depends on the parsed duration.
        String ffprobePath = dependencyManager.getFFprobePath();
        if (ffprobePath == null || ffprobePath.isBlank()) {
            return null;
        }

        try {
            List<String> command = new ArrayList<>();
            command.add(ffprobePath);
            command.add("-v");
            command.add("error");
            command.add("-show_entries");
            // Asks for the container duration plus codec_name, sample_rate and channels of each
            // stream.
            command.add("format=duration:stream=codec_name,sample_rate,channels");
            command.add("-of");
            // Keys are kept in the key=value lines because parseAudioInfo dispatches on those
            // prefixes.
            command.add("default=noprint_wrappers=1");
            command.add(audioFile.getAbsolutePath());

            StringBuilder output = new StringBuilder();
            Map<String, String> env = dependencyManager.withFfmpegOnPath(null);
            int exitCode = ProcessRunner.runCommand(
                    command,
                    10,
                    TimeUnit.SECONDS,
                    line -> output.append(line).append("\n"),
                    env
            );

            if (exitCode != 0) {
                return null;
            }

            return parseAudioInfo(output.toString());
        } catch (Exception e) {
            LOGGER.debug("Failed to get audio info: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Parse audio info from FFprobe output.
     */
    private AudioInfo parseAudioInfo(String output) {
        AudioInfo info = new AudioInfo();
        // Trimming each line below also removes a trailing carriage return.
        String[] lines = output.split("\n");

        // Fields are overwritten as lines arrive, so with several streams the last one listed
        // supplies the codec, rate and channels.
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("duration=")) {
                try {
                    // 9 is the length of "duration="; the other substring offsets below match
                    // their own prefixes in the same way.
                    info.duration = Double.parseDouble(line.substring(9));
                } catch (NumberFormatException e) {
                    LOGGER.debug("Failed to parse duration: {}", line);
                }
            } else if (line.startsWith("codec_name=")) {
                info.codec = line.substring(11);
            } else if (line.startsWith("sample_rate=")) {
                try {
                    info.sampleRate = Integer.parseInt(line.substring(12));
                } catch (NumberFormatException e) {
                    LOGGER.debug("Failed to parse sample rate: {}", line);
                }
            } else if (line.startsWith("channels=")) {
                try {
                    info.channels = Integer.parseInt(line.substring(9));
                } catch (NumberFormatException e) {
                    LOGGER.debug("Failed to parse channels: {}", line);
                }
            }
        }

        // Only a positive duration makes the info valid, whatever stream fields were found.
        info.valid = info.duration > 0;
        return info;
    }

    /**
     * Parse FFmpeg progress output.
     * Returns value between 0.0 and 1.0, or -1 if cannot parse.
     */
    private double parseProgress(String line) {
        // -1 means "no progress in this line", and processAudioToWav skips such lines.
        if (line == null || line.isEmpty()) {
            return -1;
        }

        // FFmpeg outputs progress as "frame=... fps=... time=00:00:10.50 speed=..."
        Pattern timePattern = Pattern.compile("time=([0-9]{2}):([0-9]{2}):([0-9]{2}\\.[0-9]{2})");
        // The pattern is compiled on every call and needs two-digit hours and exactly two decimal
        // places in the seconds.
        Matcher m = timePattern.matcher(line);

        if (m.find()) {
            try {
                int hours = Integer.parseInt(m.group(1));
                int minutes = Integer.parseInt(m.group(2));
                double seconds = Double.parseDouble(m.group(3));
                // Example: time=00:10:30.00 gives 630 s and 630 / 3600 = 0.175; inputs longer than
                // one hour stay at 1.0, which processAudioToWav reports as 0.95.
                double totalSeconds = hours * 3600 + minutes * 60 + seconds;

                // Estimate 1 hour as max duration for progress calculation
                return Math.min(totalSeconds / 3600.0, 1.0);
            } catch (NumberFormatException e) {
                // Ignore parse errors
            }
        }

        // Also try "progress=N" format
        if (line.contains("progress=")) {
            try {
                // 9 skips "progress="; "progress=end" gives 1.0, while "progress=continue" fails
                // to parse and falls through to -1.
                String progressStr = line.substring(line.indexOf("progress=") + 9);
                if (progressStr.startsWith("end")) {
                    return 1.0;
                }
                double progress = Double.parseDouble(progressStr);
                // Values outside 0.0 to 1.0 are rejected rather than clamped.
                return (progress >= 0.0 && progress <= 1.0) ? progress : -1;
            } catch (NumberFormatException e) {
                // Ignore
            }
        }

        // Reached for lines with neither form, or when parsing failed.
        return -1;
    }

    /**
     * Get base name without extension.
     */
    private String getBaseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps names like ".wav" whole, and names without a dot are returned unchanged.
        return (dot > 0) ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Format duration in seconds to readable string.
     */
    public static String formatDuration(double seconds) {
        // The fraction is cut off: 3725.9 becomes 3725, which prints "1h 2m 5s"; 90 gives "1m 30s"
        // and 59.9 gives "59s".
        long totalSeconds = (long) seconds;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long secs = totalSeconds % 60;

        if (hours > 0) {
            return String.format("%dh %dm %ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }

    /**
     * Result of audio processing.
     */
    public static class ProcessingResult {
        /**
         * Immutable value returned by processAudioToWav; a duration of 0.0 can mean the FFprobe
         * query failed.
         */
        private final String outputPath;
        private final double durationSeconds;

        public ProcessingResult(String outputPath, double durationSeconds) {
            this.outputPath = outputPath;
            this.durationSeconds = durationSeconds;
        }

        public String getOutputPath() {
            return outputPath;
        }

        public double getDurationSeconds() {
            return durationSeconds;
        }
    }

    /**
     * Result of volume analysis from FFmpeg.
     */
    public static class VolumeAnalysisResult {
        /**
         * Mutable fields filled directly by parseVolumeAnalysis; those not found stay 0.0.
         */
        public double integratedLoudness = 0.0;      // LUFS
        public double truePeak = 0.0;                // dBTP
        public double loudnessRange = 0.0;           // LU
        public double threshold = 0.0;               // LUFS
        public double offset = 0.0;                  // LU
        public boolean valid = false;

        public boolean isValid() {
            return valid;
        }

        @Override
        public String toString() {
            if (!valid) {
                return "VolumeAnalysisResult{valid=false}";
            }
            // threshold and offset are left out of this text.
            return String.format("VolumeAnalysisResult{integratedLoudness=%.1f LUFS, truePeak=%.1f dBTP, lra=%.1f LU}",
                    integratedLoudness, truePeak, loudnessRange);
        }
    }

    /**
     * Result of volume optimization analysis.
     */
    public static class VolumeOptimizationResult {
        /**
         * Immutable result; recommendedBoost is already clamped and zeroed for small values, while
         * currentLoudness is the raw measurement.
         */
        public final double recommendedBoost;        // dB
        public final double currentLoudness;         // LUFS
        public final double targetLoudness;          // LUFS
        public final boolean valid;

        public VolumeOptimizationResult(double recommendedBoost, double currentLoudness, double targetLoudness, boolean valid) {
            this.recommendedBoost = recommendedBoost;
            this.currentLoudness = currentLoudness;
            this.targetLoudness = targetLoudness;
            this.valid = valid;
        }

        /**
         * This shorter form always produces an invalid result.
         */
        private VolumeOptimizationResult(double recommendedBoost, double currentLoudness, double targetLoudness) {
            this(recommendedBoost, currentLoudness, targetLoudness, false);
        }

        public String getFormatted() {
            if (!valid) {
                return "No valid analysis available";
            }
            // Two lines, for example "Current: -26.0 LUFS → Target: -16.0 LUFS" followed by
            // "Recommended boost: 10.0 dB".
            return String.format("Current: %.1f LUFS → Target: %.1f LUFS\nRecommended boost: %.1f dB",
                    currentLoudness, targetLoudness, recommendedBoost);
        }

        @Override
        public String toString() {
            if (!valid) {
                return "VolumeOptimizationResult{valid=false}";
            }
            return String.format("VolumeOptimizationResult{boost=%.1f dB, current=%.1f LUFS, target=%.1f LUFS}",
                    recommendedBoost, currentLoudness, targetLoudness);
        }
    }

    /**
     * Comprehensive audio file information from FFprobe.
     */
    public static class AudioInfo {
        /**
         * Defaults remain in place for keys FFprobe did not print; codec stays "unknown" when no
         * codec_name line appears.
         */
        public double duration = 0.0;                // seconds
        public String codec = "unknown";             // codec name
        public int sampleRate = 0;                   // Hz
        public int channels = 0;                     // channel count
        public boolean valid = false;

        public boolean isValid() {
            return valid;
        }

        @Override
        public String toString() {
            if (!valid) {
                return "AudioInfo{valid=false}";
            }
            return String.format("AudioInfo{duration=%.1fs, codec=%s, sampleRate=%dHz, channels=%d}",
                    duration, codec, sampleRate, channels);
        }
    }
}
