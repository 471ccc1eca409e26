package audiomanager.model;

/**
 * How audio is converted before transcription. Made with {@link Builder}; immutable once built.
 */
public class ProcessingConfig {

    private final String outputDirectory;
    private final String outputFormat;
    private final String bitrate;
    private final double volumeBoost;
    private final double silenceThreshold;
    private final double silenceDuration;
    private final boolean noiseReduction;
    private final boolean removeSilence;
    private final boolean normalize;
    private final boolean keepProcessedAudio;
    private final boolean transcriptionEnabled;
    private final boolean autoVolumeOptimizationEnabled;

    private ProcessingConfig(Builder b) {
        this.outputDirectory = b.outputDirectory;
        this.outputFormat = b.outputFormat;
        this.bitrate = b.bitrate;
        this.volumeBoost = b.volumeBoost;
        this.silenceThreshold = b.silenceThreshold;
        this.silenceDuration = b.silenceDuration;
        this.noiseReduction = b.noiseReduction;
        this.removeSilence = b.removeSilence;
        this.normalize = b.normalize;
        this.keepProcessedAudio = b.keepProcessedAudio;
        this.transcriptionEnabled = b.transcriptionEnabled;
        this.autoVolumeOptimizationEnabled = b.autoVolumeOptimizationEnabled;
    }

    /** @return the directory for converted audio, null for next to the input */
    public String getOutputDirectory() {
        return outputDirectory;
    }

    /** @return the converted audio's format */
    public String getOutputFormat() {
        return outputFormat;
    }

    /** @return the bitrate for compressed formats, e.g. "192k" */
    public String getBitrate() {
        return bitrate;
    }

    /** @return the volume boost in dB */
    public double getVolumeBoost() {
        return volumeBoost;
    }

    /** @return the silence threshold in dB */
    public double getSilenceThreshold() {
        return silenceThreshold;
    }

    /** @return the minimum silence in seconds */
    public double getSilenceDuration() {
        return silenceDuration;
    }

    /** @return whether noise is reduced */
    public boolean isNoiseReduction() {
        return noiseReduction;
    }

    /** @return whether silence is removed */
    public boolean isRemoveSilence() {
        return removeSilence;
    }

    /** @return whether loudness is normalised */
    public boolean isNormalize() {
        return normalize;
    }

    /** @return whether the converted audio is kept */
    public boolean isKeepProcessedAudio() {
        return keepProcessedAudio;
    }

    /** @return whether the audio is transcribed after conversion */
    public boolean isTranscriptionEnabled() {
        return transcriptionEnabled;
    }

    /** @return whether the boost is computed from the audio's loudness */
    public boolean isAutoVolumeOptimizationEnabled() {
        return autoVolumeOptimizationEnabled;
    }

    /**
     * Builds a {@link ProcessingConfig}.
     */
    public static class Builder {

        private String outputDirectory = null;
        private String outputFormat = "wav";
        private String bitrate = null;
        private double volumeBoost = 0.0;
        private double silenceThreshold = -45.0;
        private double silenceDuration = 1.0;
        private boolean noiseReduction = false;
        private boolean removeSilence = false;
        private boolean normalize = false;
        private boolean keepProcessedAudio = false;
        private boolean transcriptionEnabled = true;
        private boolean autoVolumeOptimizationEnabled = false;

        /**
         * @param value the directory for converted audio, null for next to the input
         * @return this builder
         */
        public Builder outputDirectory(String value) {
            this.outputDirectory = value;
            return this;
        }

        /**
         * @param value the converted audio's format
         * @return this builder
         */
        public Builder outputFormat(String value) {
            this.outputFormat = value;
            return this;
        }

        /**
         * @param value the bitrate for compressed formats, e.g. "192k"
         * @return this builder
         */
        public Builder bitrate(String value) {
            this.bitrate = value;
            return this;
        }

        /**
         * @param value the volume boost in dB
         * @return this builder
         */
        public Builder volumeBoost(double value) {
            this.volumeBoost = value;
            return this;
        }

        /**
         * @param value the silence threshold in dB
         * @return this builder
         */
        public Builder silenceThreshold(double value) {
            this.silenceThreshold = value;
            return this;
        }

        /**
         * @param value the minimum silence in seconds
         * @return this builder
         */
        public Builder silenceDuration(double value) {
            this.silenceDuration = value;
            return this;
        }

        /**
         * @param value whether noise is reduced
         * @return this builder
         */
        public Builder noiseReduction(boolean value) {
            this.noiseReduction = value;
            return this;
        }

        /**
         * @param value whether silence is removed
         * @return this builder
         */
        public Builder removeSilence(boolean value) {
            this.removeSilence = value;
            return this;
        }

        /**
         * @param value whether loudness is normalised
         * @return this builder
         */
        public Builder normalize(boolean value) {
            this.normalize = value;
            return this;
        }

        /**
         * @param value whether the converted audio is kept
         * @return this builder
         */
        public Builder keepProcessedAudio(boolean value) {
            this.keepProcessedAudio = value;
            return this;
        }

        /**
         * @param value whether the audio is transcribed after conversion
         * @return this builder
         */
        public Builder transcriptionEnabled(boolean value) {
            this.transcriptionEnabled = value;
            return this;
        }

        /**
         * @param value whether the boost is computed from the audio's loudness
         * @return this builder
         */
        public Builder autoVolumeOptimizationEnabled(boolean value) {
            this.autoVolumeOptimizationEnabled = value;
            return this;
        }

        /** @return the built config */
        public ProcessingConfig build() {
            return new ProcessingConfig(this);
        }
    }
}
