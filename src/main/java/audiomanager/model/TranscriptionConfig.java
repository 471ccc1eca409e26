package audiomanager.model;

/**
 * How to transcribe: model, language, timestamps, translation, output format and the audio
 * options a project carries. Made with {@link #builder()}; immutable once built.
 */
public class TranscriptionConfig {

    private final String model;
    private final String language;
    private final boolean timestampsEnabled;
    private final boolean confidenceEnabled;
    private final boolean diarizeEnabled;
    private final boolean requireWordTimestamps;
    private final boolean translationEnabled;
    private final String translationTargetLanguage;
    private final String translationEndpoint;
    private final String translationApiKey;
    private final String outputFormat;
    private final double volumeBoost;
    private final double silenceThreshold;
    private final double silenceDuration;
    private final boolean noiseReduction;
    private final int srtMaxChars;
    private final int srtMaxLines;
    private final String hfToken;
    private final double maxSegmentDuration;
    private final boolean skipSegmentation;
    private final boolean enabled;
    private final boolean streamingEnabled;

    private TranscriptionConfig(Builder b) {
        this.model = b.model;
        this.language = b.language;
        this.timestampsEnabled = b.timestampsEnabled;
        this.confidenceEnabled = b.confidenceEnabled;
        this.diarizeEnabled = b.diarizeEnabled;
        this.requireWordTimestamps = b.requireWordTimestamps;
        this.translationEnabled = b.translationEnabled;
        this.translationTargetLanguage = b.translationTargetLanguage;
        this.translationEndpoint = b.translationEndpoint;
        this.translationApiKey = b.translationApiKey;
        this.outputFormat = b.outputFormat;
        this.volumeBoost = b.volumeBoost;
        this.silenceThreshold = b.silenceThreshold;
        this.silenceDuration = b.silenceDuration;
        this.noiseReduction = b.noiseReduction;
        this.srtMaxChars = b.srtMaxChars;
        this.srtMaxLines = b.srtMaxLines;
        this.hfToken = b.hfToken;
        this.maxSegmentDuration = b.maxSegmentDuration;
        this.skipSegmentation = b.skipSegmentation;
        this.enabled = b.enabled;
        this.streamingEnabled = b.streamingEnabled;
    }

    /** @return a builder with the defaults */
    public static Builder builder() {
        return new Builder();
    }

    /** @return the Whisper model name */
    public String getModel() {
        return model;
    }

    /** @return the language code, "auto" to detect */
    public String getLanguage() {
        return language;
    }

    /** @return whether segment timestamps are produced */
    public boolean isTimestampsEnabled() {
        return timestampsEnabled;
    }

    /** @return whether confidence scores are kept */
    public boolean isConfidenceEnabled() {
        return confidenceEnabled;
    }

    /** @return whether speakers are labelled */
    public boolean isDiarizeEnabled() {
        return diarizeEnabled;
    }

    /** @return whether word timestamps are required (alignment) */
    public boolean isRequireWordTimestamps() {
        return requireWordTimestamps;
    }

    /** @return whether the transcript is translated */
    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    /** @return the translation's target language */
    public String getTranslationTargetLanguage() {
        return translationTargetLanguage;
    }

    /** @return the translation service's address */
    public String getTranslationEndpoint() {
        return translationEndpoint;
    }

    /** @return the translation service's key */
    public String getTranslationApiKey() {
        return translationApiKey;
    }

    /** @return the transcript format: txt, srt or json */
    public String getOutputFormat() {
        return outputFormat;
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

    /** @return the most characters in one subtitle line */
    public int getSrtMaxChars() {
        return srtMaxChars;
    }

    /** @return the most lines in one subtitle */
    public int getSrtMaxLines() {
        return srtMaxLines;
    }

    /** @return the HuggingFace token for diarization */
    public String getHfToken() {
        return hfToken;
    }

    /** @return the longest segment in seconds */
    public double getMaxSegmentDuration() {
        return maxSegmentDuration;
    }

    /** @return whether the audio is transcribed whole */
    public boolean isSkipSegmentation() {
        return skipSegmentation;
    }

    /** @return whether transcription runs at all */
    public boolean isEnabled() {
        return enabled;
    }

    /** @return whether results stream as they come */
    public boolean isStreamingEnabled() {
        return streamingEnabled;
    }

    /**
     * Builds a {@link TranscriptionConfig}.
     */
    public static class Builder {

        private String model = "base";
        private String language = "auto";
        private boolean timestampsEnabled = true;
        private boolean confidenceEnabled = false;
        private boolean diarizeEnabled = false;
        private boolean requireWordTimestamps = false;
        private boolean translationEnabled = false;
        private String translationTargetLanguage = "en";
        private String translationEndpoint = null;
        private String translationApiKey = null;
        private String outputFormat = "txt";
        private double volumeBoost = 0.0;
        private double silenceThreshold = -45.0;
        private double silenceDuration = 1.0;
        private boolean noiseReduction = false;
        private int srtMaxChars = 42;
        private int srtMaxLines = 2;
        private String hfToken = null;
        private double maxSegmentDuration = 30.0;
        private boolean skipSegmentation = false;
        private boolean enabled = true;
        private boolean streamingEnabled = false;

        /**
         * @param value the Whisper model name
         * @return this builder
         */
        public Builder model(String value) {
            this.model = value;
            return this;
        }

        /**
         * @param value the language code, "auto" to detect
         * @return this builder
         */
        public Builder language(String value) {
            this.language = value;
            return this;
        }

        /**
         * @param value whether segment timestamps are produced
         * @return this builder
         */
        public Builder timestampsEnabled(boolean value) {
            this.timestampsEnabled = value;
            return this;
        }

        /**
         * @param value whether confidence scores are kept
         * @return this builder
         */
        public Builder confidenceEnabled(boolean value) {
            this.confidenceEnabled = value;
            return this;
        }

        /**
         * @param value whether speakers are labelled
         * @return this builder
         */
        public Builder diarizeEnabled(boolean value) {
            this.diarizeEnabled = value;
            return this;
        }

        /**
         * @param value whether word timestamps are required (alignment)
         * @return this builder
         */
        public Builder requireWordTimestamps(boolean value) {
            this.requireWordTimestamps = value;
            return this;
        }

        /**
         * @param value whether the transcript is translated
         * @return this builder
         */
        public Builder translationEnabled(boolean value) {
            this.translationEnabled = value;
            return this;
        }

        /**
         * @param value the translation's target language
         * @return this builder
         */
        public Builder translationTargetLanguage(String value) {
            this.translationTargetLanguage = value;
            return this;
        }

        /**
         * @param value the translation service's address
         * @return this builder
         */
        public Builder translationEndpoint(String value) {
            this.translationEndpoint = value;
            return this;
        }

        /**
         * @param value the translation service's key
         * @return this builder
         */
        public Builder translationApiKey(String value) {
            this.translationApiKey = value;
            return this;
        }

        /**
         * @param value the transcript format: txt, srt or json
         * @return this builder
         */
        public Builder outputFormat(String value) {
            this.outputFormat = value;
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
         * @param value the most characters in one subtitle line
         * @return this builder
         */
        public Builder srtMaxChars(int value) {
            this.srtMaxChars = value;
            return this;
        }

        /**
         * @param value the most lines in one subtitle
         * @return this builder
         */
        public Builder srtMaxLines(int value) {
            this.srtMaxLines = value;
            return this;
        }

        /**
         * @param value the HuggingFace token for diarization
         * @return this builder
         */
        public Builder hfToken(String value) {
            this.hfToken = value;
            return this;
        }

        /**
         * @param value the longest segment in seconds
         * @return this builder
         */
        public Builder maxSegmentDuration(double value) {
            this.maxSegmentDuration = value;
            return this;
        }

        /**
         * @param value whether the audio is transcribed whole
         * @return this builder
         */
        public Builder skipSegmentation(boolean value) {
            this.skipSegmentation = value;
            return this;
        }

        /**
         * @param value whether transcription runs at all
         * @return this builder
         */
        public Builder enabled(boolean value) {
            this.enabled = value;
            return this;
        }

        /**
         * @param value whether results stream as they come
         * @return this builder
         */
        public Builder streamingEnabled(boolean value) {
            this.streamingEnabled = value;
            return this;
        }

        /** @return the built config */
        public TranscriptionConfig build() {
            return new TranscriptionConfig(this);
        }
    }
}
