package audiomanager.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of one transcription: the full text, the language, the audio duration in seconds
 * and the timed segments. Text and segments are never null.
 */
public class TranscriptionResult {

    private final String text;
    private final String language;
    private final double duration;
    private final List<TranscriptionSegment> segments;

    /**
     * @param text the full transcript text (null becomes empty)
     * @param language the language code
     * @param duration the audio duration in seconds
     * @param segments the timed segments (null becomes empty)
     */
    public TranscriptionResult(String text, String language, double duration, List<TranscriptionSegment> segments) {
        this.text = text != null ? text : "";
        this.language = language;
        this.duration = duration;
        this.segments = segments != null ? Collections.unmodifiableList(new ArrayList<>(segments)) : List.of();
    }

    /** @return the full transcript text, never null */
    public String getText() {
        return text;
    }

    /** @return the language code, or null when unknown */
    public String getLanguage() {
        return language;
    }

    /** @return the audio duration in seconds */
    public double getDuration() {
        return duration;
    }

    /** @return the timed segments, never null */
    public List<TranscriptionSegment> getSegments() {
        return segments;
    }
}
