package audiomanager.live;

/**
 * Immutable configuration for a live transcription session.
 *
 * Built via the {@link Builder} to enforce chunk-size constraints
 * before a session starts.
 *
 * GPU selection is free for every user. Chunk size and overlap
 * selectability are a Pro-only feature; built-in shareware restricts the session
 * to a 10-second base chunk (see {@link Builder#isPro(boolean)}).
 */
public final class LiveTranscriptionConfig {

    // ── Constants ─────────────────────────────────────────────────────────────

    /** Approximate upper bound for queued audio backlog, in seconds of audio. */
    public static final int QUEUE_CAPACITY_SECONDS = 60;

    /**
     * Maximum seconds of audio the on-disk spillover tier may hold.
     */
    public static final int MAX_SPILLOVER_SECONDS = 30 * 60;

    /**
     * Absolute ceiling on a live chunk, including overlap, in seconds.
     *
     * <p>This is a safety bound, not a user-facing maximum.
     */
    public static final int ABSOLUTE_MAX_CHUNK_SECONDS = 30;

    /** Maximum factor the adaptive chunk-growth policy may multiply the base by. */
    public static final int GROWTH_MULTIPLIER_CAP = 4;

    // ── Fields ────────────────────────────────────────────────────────────────

    private final int baseChunkSeconds;
    private final String model;
    private final String language;
    /** GPU toggle is free for every user. */
    private final boolean gpuEnabled;
    /** Save the recording when the session stops. */
    private final boolean saveRecordingOnStop;
    /** Save the live transcript when the session stops. */
    private final boolean saveTranscriptOnStop;

    /**
     * Builder values are copied, so changes to the builder after build() do not affect this
     * instance.
     */
    private LiveTranscriptionConfig(Builder builder) {
        this.baseChunkSeconds  = builder.baseChunkSeconds;
        this.model             = builder.model;
        this.language          = builder.language;
        this.gpuEnabled        = builder.gpuEnabled;
        this.saveRecordingOnStop   = builder.saveRecordingOnStop;
        this.saveTranscriptOnStop  = builder.saveTranscriptOnStop;
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    /** Nominal advance per chunk during recording. */
    public int getBaseChunkSeconds()  { return baseChunkSeconds; }

    /** Overlap carried by each padded chunk (1 / 2 / 3 s). */
    public int getOverlapSeconds()    {
        // Builder snapping leaves only 3, 5 or 10, giving overlaps of 1, 2 and 3. All of these
        // satisfy the at-least-1 rule of LiveTranscriptBuffer.
        switch (baseChunkSeconds) {
            case 3:  return 1;
            case 5:  return 2;
            default: return 3;
        }
    }

    /** Model key, e.g. "small". */
    public String getModel()          { return model; }

    /** Language tag, or {@code "auto"} for auto-detection. */
    public String getLanguage()       { return language; }

    /** GPU toggle. */
    public boolean isGpuEnabled() { return gpuEnabled; }

    /** Whether the recording is saved when the session stops. */
    public boolean isSaveRecordingOnStop() { return saveRecordingOnStop; }

    /** Whether the live transcript is saved when the session stops. */
    public boolean isSaveTranscriptOnStop() { return saveTranscriptOnStop; }

    /**
     * Max number of queued chunks whose combined duration stays within
     * {@link #QUEUE_CAPACITY_SECONDS}. Minimum 3 so shorter base-chunk sizes
     * still have headroom.
     */
    public int getQueueCapacityChunks() {
        // Integer division: a 3 s base gives 20 chunks, 5 s gives 12 and 10 s gives 6.
        int chunks = QUEUE_CAPACITY_SECONDS / baseChunkSeconds;
        return Math.max(3, chunks);
    }

    @Override
    public String toString() {
        return String.format(
            "LiveTranscriptionConfig{base=%ds, overlap=%ds, model='%s', lang='%s', gpu=%s, saveRec=%s, saveTx=%s}",
            baseChunkSeconds, getOverlapSeconds(), model, language,
            gpuEnabled, saveRecordingOnStop, saveTranscriptOnStop);
    }

    // ── Builder ───────────────────────────────────────────────────────────────

    public static final class Builder {
        /**
         * The default of 5 s is raised to 10 by build() unless Pro is set.
         */
        private int baseChunkSeconds  = 5;
        private String model          = "small";
        private String language       = "auto";
        private boolean gpuEnabled    = false;
        private boolean saveRecordingOnStop  = true;
        private boolean saveTranscriptOnStop = true;
        private boolean isPro         = false;

        /**
         * Any value maps to a supported level: zero or negative gives 3, 4 gives 5, and anything
         * above 5 (e.g. 7) gives 10.
         */
        public Builder baseChunkSeconds(int seconds) {
            // Snap to one of the supported levels.
            if (seconds <= 3) {
                this.baseChunkSeconds = 3;
            } else if (seconds <= 5) {
                this.baseChunkSeconds = 5;
            } else {
                this.baseChunkSeconds = 10;
            }
            return this;
        }

        public Builder model(String model) {
            // A null or blank value falls back to "small" instead of being stored.
            this.model = (model != null && !model.isBlank()) ? model : "small";
            return this;
        }

        public Builder language(String language) {
            // A null or blank value falls back to "auto" instead of being stored.
            this.language = (language != null && !language.isBlank()) ? language : "auto";
            return this;
        }

        public Builder gpuEnabled(boolean enabled) {
            this.gpuEnabled = enabled;
            return this;
        }

        public Builder saveRecordingOnStop(boolean save) {
            this.saveRecordingOnStop = save;
            return this;
        }

        public Builder saveTranscriptOnStop(boolean save) {
            this.saveTranscriptOnStop = save;
            return this;
        }

        /**
         * Marks this session as Pro-unlocked. When {@code false} (built-in
         * shareware), {@link #baseChunkSeconds(int)} is clamped up to the
         * shareware floor of 10 seconds; chunk size is otherwise selectable
         * only when Pro.
         */
        public Builder isPro(boolean isPro) {
            this.isPro = isPro;
            return this;
        }

        public LiveTranscriptionConfig build() {
            // This is checked at build time, so isPro and baseChunkSeconds can be called in either
            // order. It also rewrites the builder's own field, so a later build() sees 10.
            if (!isPro && this.baseChunkSeconds < 10) {
                this.baseChunkSeconds = 10; // shareware floor: 10-second chunks
            }
            return new LiveTranscriptionConfig(this);
        }
    }

    public static Builder builder() { return new Builder(); }
}
