package audiomanager.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One timed piece of a transcript: start and end in seconds, text, an optional confidence,
 * an optional speaker label and the word timestamps when the engine gave them.
 */
public class TranscriptionSegment {

    private final double start;
    private final double end;
    private final String text;
    private final Double confidence;
    private final String speaker;
    private final List<WordTimestamp> words;

    /**
     * @param start start in seconds
     * @param end end in seconds
     * @param text the segment's text
     * @param confidence the confidence 0..1, or null when unknown
     * @param speaker the speaker label, or null
     */
    public TranscriptionSegment(double start, double end, String text, Double confidence, String speaker) {
        this(start, end, text, confidence, speaker, null);
    }

    /**
     * @param start start in seconds
     * @param end end in seconds
     * @param text the segment's text
     * @param confidence the confidence 0..1, or null when unknown
     * @param speaker the speaker label, or null
     * @param words the word timestamps, or null
     */
    public TranscriptionSegment(double start, double end, String text, Double confidence, String speaker,
                                List<WordTimestamp> words) {
        this.start = start;
        this.end = end;
        this.text = text != null ? text : "";
        this.confidence = confidence;
        this.speaker = speaker;
        this.words = words != null ? Collections.unmodifiableList(new ArrayList<>(words)) : List.of();
    }

    /** @return start in seconds */
    public double getStart() {
        return start;
    }

    /** @return end in seconds */
    public double getEnd() {
        return end;
    }

    /** @return the text, never null */
    public String getText() {
        return text;
    }

    /** @return the confidence 0..1, or null when unknown */
    public Double getConfidence() {
        return confidence;
    }

    /** @return the speaker label, or null */
    public String getSpeaker() {
        return speaker;
    }

    /** @return the word timestamps, never null */
    public List<WordTimestamp> getWords() {
        return words;
    }

    /** @return whether word timestamps are present */
    public boolean hasWords() {
        return !words.isEmpty();
    }
}
