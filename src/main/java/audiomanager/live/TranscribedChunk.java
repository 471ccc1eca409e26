package audiomanager.live;

import audiomanager.model.TranscriptionResult;
import audiomanager.model.TranscriptionSegment;
import audiomanager.model.WordTimestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps a {@link TranscriptionResult} with absolute-timestamp metadata.
 * The result's times are relative to the start of the chunk's audio file.
 * We rebase all timestamps to absolute recording-time using the
 * chunk's {@link LiveChunk#getStartMs()}, so downstream code
 * works purely in absolute-ms terms.
 * 
 * <p>Intended to be immutable after construction.
 */
public final class TranscribedChunk {
    
    private final LiveChunk chunk;
    private final TranscriptionResult result;
    private final List<Word> words;      // empty if no word-level timing was produced
    private final List<AbsoluteSegment> segments;
    
    /**
     * A segment rebased to absolute recording-time.
     */
    public static final class AbsoluteSegment {
        private final long startMs;
        private final long endMs;
        private final String text;
        
        public AbsoluteSegment(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text != null ? text : "";
        }
        
        public long getStartMs() { return startMs; }
        public long getEndMs() { return endMs; }
        public String getText() { return text; }
        
        @Override
        public String toString() {
            return String.format("AbsoluteSegment{%d-%dms, '%s'}", startMs, endMs, text);
        }
    }
    
    /**
     * Build a {@code TranscribedChunk} by rebasing the provided result's
     * timestamps onto the chunk's absolute start time.
     * 
     * @param chunk the source chunk
     * @param result transcription output (with timestamps relative to chunk start); may be null
     */
    public TranscribedChunk(LiveChunk chunk, TranscriptionResult result) {
        this.chunk = chunk;
        this.result = result;
        
        // A null result yields empty lists, so hasContent() and hasWordTimestamps() are both
        // false.
        if (result == null) {
            this.words = Collections.emptyList();
            this.segments = Collections.emptyList();
            return;
        }
        
        long baseOffset = chunk.getStartMs();
        
        List<AbsoluteSegment> absSegments = new ArrayList<>();
        List<Word> absWords = new ArrayList<>();
        
        for (TranscriptionSegment seg : result.getSegments()) {
            // Seconds are truncated to whole ms before rebasing; e.g. start 1.2345 s on a chunk
            // starting at 60000 ms gives 61234 ms.
            long segStartAbs = baseOffset + (long)(seg.getStart() * 1000);
            long segEndAbs = baseOffset + (long)(seg.getEnd() * 1000);
            absSegments.add(new AbsoluteSegment(segStartAbs, segEndAbs, seg.getText()));
            
            // If word timing is present, propagate it. Words need to be absolute too.
            if (seg.hasWords()) {
                for (WordTimestamp w : seg.getWords()) {
                    long wordStartAbs = baseOffset + (long)(w.getStart() * 1000);
                    long wordEndAbs = baseOffset + (long)(w.getEnd() * 1000);
                    // Word throws for a negative start or an end before its start, which aborts
                    // building the whole chunk.
                    absWords.add(new Word(w.getWord(), wordStartAbs, wordEndAbs, w.getConfidence()));
                }
            }
        }
        
        // Read-only views over lists held only by this object, so callers cannot change them.
        this.segments = Collections.unmodifiableList(absSegments);
        this.words = Collections.unmodifiableList(absWords);
    }
    
    public LiveChunk getChunk() { return chunk; }
    public TranscriptionResult getResult() { return result; }
    public List<Word> getWords() { return words; }
    public List<AbsoluteSegment> getSegments() { return segments; }
    
    /** True if the transcription produced any usable content. */
    public boolean hasContent() {
        return result != null && (!words.isEmpty() || !segments.isEmpty());
    }
    
    /** True if word-level timing is available for this chunk. */
    public boolean hasWordTimestamps() {
        return !words.isEmpty();
    }
    
    @Override
    public String toString() {
        return String.format("TranscribedChunk{seq=%d, segments=%d, words=%d}",
            chunk.getSequenceNumber(), segments.size(), words.size());
    }
}
