package audiomanager.live;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides how long each live-transcription chunk should be, based on how fast the
 * transcriber is keeping up with real-time audio.
 *
 * <p>When transcription is slower than real-time the chunk size doubles (up to the
 * growth cap); when it has plenty of slack the chunk size halves back towards
 * {@code baseSeconds}.
 *
 * <p>Asymmetric thresholds (grow easily, shrink only when comfortably slack) and
 * counters of consecutive readings keep the sizer from reacting to a single
 * outlier or ping-ponging at the boundary.
 */
public final class AdaptiveChunkSizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdaptiveChunkSizer.class);

    /** Transcription/audio ratio above this = "falling behind" → grow. */
    private static final double FALLING_BEHIND_RATIO = 1.0;
    /** Transcription/audio ratio below this = "comfortably keeping up" → shrink. */
    private static final double COMFORTABLE_RATIO = 0.5;

    /** Consecutive over-threshold readings required before growing. */
    private static final int GROW_AFTER_CONSECUTIVE = 3;
    /** Consecutive under-threshold readings required before shrinking (more conservative). */
    private static final int SHRINK_AFTER_CONSECUTIVE = 5;

    private final int baseSeconds;
    private final int growthCapSeconds;
    private int currentSeconds;

    private int consecutiveBehind = 0;
    private int consecutiveComfortable = 0;

    /**
     * The growth cap is the smaller of base times the multiplier and the absolute maximum, never
     * below base. Example: base 5, multiplier 4, max 30 gives a cap of 20.
     */
    public AdaptiveChunkSizer(int baseSeconds, int growthMultiplierCap, int absoluteMaxSeconds) {
        this.baseSeconds = Math.max(1, baseSeconds);
        int byMultiplier = baseSeconds * Math.max(1, growthMultiplierCap);
        this.growthCapSeconds = Math.max(baseSeconds, Math.min(byMultiplier, absoluteMaxSeconds));
        this.currentSeconds = baseSeconds;
        LOGGER.debug("AdaptiveChunkSizer initialized: base={}s, growthCap={}s",
                baseSeconds, growthCapSeconds);
    }

    /**
     * Records a chunk's transcription latency and returns the chunk size the next
     * segmenter should use.
     *
     * @param transcriptionMillis how long transcribing this chunk took
     * @param chunkAudioMillis    the audio duration of this chunk
     * @return the updated chunk-size target in seconds
     */
    public synchronized int recordAndAdvance(long transcriptionMillis, long chunkAudioMillis) {
        if (chunkAudioMillis <= 0) {
            LOGGER.warn("recordAndAdvance called with non-positive chunk duration: {}", chunkAudioMillis);
            return currentSeconds;
        }
        // The ratio is transcription time over audio time. Example: 6000 ms to transcribe 5000 ms
        // of audio gives 1.2, which counts as falling behind.
        double ratio = (double) transcriptionMillis / (double) chunkAudioMillis;

        if (ratio > FALLING_BEHIND_RATIO) {
            consecutiveBehind++;
            consecutiveComfortable = 0;
        } else if (ratio < COMFORTABLE_RATIO) {
            consecutiveComfortable++;
            consecutiveBehind = 0;
        } else {
            consecutiveBehind = 0;
            consecutiveComfortable = 0;
        }

        // Both counters are cleared after acting, so each further step needs a fresh streak at the
        // new size.
        if (consecutiveBehind >= GROW_AFTER_CONSECUTIVE) {
            grow();
            consecutiveBehind = 0;
        } else if (consecutiveComfortable >= SHRINK_AFTER_CONSECUTIVE) {
            shrink();
            consecutiveComfortable = 0;
        }

        LOGGER.debug("Adaptive sizer: ratio={}, current={}s, behind={}, comfortable={}",
                String.format("%.2f", ratio), currentSeconds,
                consecutiveBehind, consecutiveComfortable);
        return currentSeconds;
    }

    private void grow() {
        // Doubling is clamped at the cap. With base 5 and cap 20 the sizes go 5, 10, 20 and then
        // stay.
        int next = Math.min(currentSeconds * 2, growthCapSeconds);
        if (next == currentSeconds) {
            LOGGER.debug("Adaptive sizer: already at growth cap ({}s), not growing", currentSeconds);
            return;
        }
        LOGGER.info("Adaptive sizer: growing chunk size {}s → {}s (falling behind)",
                currentSeconds, next);
        currentSeconds = next;
    }

    private void shrink() {
        // Integer halving is floored at base. Example: base 5 gives 20, 10, 5.
        int next = Math.max(currentSeconds / 2, baseSeconds);
        if (next == currentSeconds) {
            LOGGER.debug("Adaptive sizer: already at base ({}s), not shrinking", currentSeconds);
            return;
        }
        LOGGER.info("Adaptive sizer: shrinking chunk size {}s → {}s (comfortable)",
                currentSeconds, next);
        currentSeconds = next;
    }

    public synchronized int getCurrentSeconds() {
        return currentSeconds;
    }

    public int getBaseSeconds() {
        return baseSeconds;
    }

    public int getGrowthCapSeconds() {
        return growthCapSeconds;
    }

    public synchronized boolean isGrown() {
        return currentSeconds > baseSeconds;
    }

    /**
     * Restores base size and clears both streaks, so earlier readings do not carry over.
     */
    public synchronized void reset() {
        currentSeconds = baseSeconds;
        consecutiveBehind = 0;
        consecutiveComfortable = 0;
        LOGGER.debug("Adaptive sizer reset to base={}s", baseSeconds);
    }
}
