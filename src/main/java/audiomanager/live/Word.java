package audiomanager.live;

/**
 * A single word in a transcription, with start/end timestamps
 * rebased to absolute recording time.
 * 
 * <p>Produced by {@link TranscribedChunk#getWords()} when word-level
 * timing is available.
 * Immutable — safe to share across threads.
 */
public final class Word {
    
    private final String text;
    private final long startMs;
    private final long endMs;
    private final double confidence;
    
    public Word(String text, long startMs, long endMs, double confidence) {
        if (text == null) {
            throw new IllegalArgumentException("Word text cannot be null");
        }
        // Enforces 0 <= startMs <= endMs, so getDurationMs() is never negative.
        if (startMs < 0 || endMs < startMs) {
            throw new IllegalArgumentException(
                "Invalid word timing: startMs=" + startMs + ", endMs=" + endMs);
        }
        this.text = text;
        this.startMs = startMs;
        this.endMs = endMs;
        // Confidence is stored as given, with no range check.
        this.confidence = confidence;
    }
    
    public String getText() { return text; }
    public long getStartMs() { return startMs; }
    public long getEndMs() { return endMs; }
    public double getConfidence() { return confidence; }
    
    /** Duration in ms. */
    public long getDurationMs() { return endMs - startMs; }
    
    /**
     * Normalized form used for overlap alignment — strips
     * punctuation and lowercases, so "Yes," matches "yes".
     */
    public String getNormalizedText() {
        // Same normalisation as TextAligner.tokenize, without the whitespace split; a word made
        // only of non-ASCII characters normalises to an empty string.
        return text.toLowerCase().replaceAll("[^a-z0-9]", "");
    }
    
    @Override
    public String toString() {
        return String.format("Word{'%s', %d-%dms, conf=%.2f}", text, startMs, endMs, confidence);
    }
}
