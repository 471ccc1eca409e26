package audiomanager.live;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Represents a single audio chunk from streaming audio segmentation, with support
 * for overlapping windows.
 *
 * Each chunk carries its full time range (startMs-endMs) and the boundaries of its
 * overlap region (overlapStartMs-overlapEndMs); the part after overlapEndMs is unique
 * to this chunk.
 */
public final class LiveChunk {

    private final int sequenceNumber;
    private final long startMs;
    private final long endMs;
    private final long overlapStartMs;
    private final long overlapEndMs;
    private final Path audioFile;

    /**
     * Create a LiveChunk with full overlap metadata.
     *
     * @param sequenceNumber sequence number (0-based)
     * @param startMs start of this chunk including overlap context
     * @param endMs end of this chunk
     * @param overlapStartMs start of the overlap region
     * @param overlapEndMs end of the overlap region
     * @param audioFile the audio file for this chunk
     */
    public LiveChunk(int sequenceNumber, long startMs, long endMs,
                     long overlapStartMs, long overlapEndMs,
                     Path audioFile) {
        // Requires 0 <= startMs <= endMs.
        if (startMs < 0 || endMs < startMs) {
            throw new IllegalArgumentException(
                    "Invalid chunk timing: startMs=" + startMs + ", endMs=" + endMs);
        }
        // The overlap must be non-negative, ordered, and end no later than endMs. It is not
        // checked against startMs.
        if (overlapStartMs < 0 || overlapEndMs < overlapStartMs || overlapEndMs > endMs) {
            throw new IllegalArgumentException(
                    "Invalid overlap timing: overlapStartMs=" + overlapStartMs
                    + ", overlapEndMs=" + overlapEndMs + ", endMs=" + endMs);
        }
        this.sequenceNumber = sequenceNumber;
        this.startMs = startMs;
        this.endMs = endMs;
        this.overlapStartMs = overlapStartMs;
        this.overlapEndMs = overlapEndMs;
        this.audioFile = audioFile;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public long getStartMs() {
        return startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public long getOverlapStartMs() {
        return overlapStartMs;
    }

    public long getOverlapEndMs() {
        return overlapEndMs;
    }

    public Path getAudioFile() {
        return audioFile;
    }

    /**
     * @return total chunk duration in milliseconds (including overlap)
     */
    public long getDurationMs() {
        // Example: start 8000, end 13000, overlap 8000 to 10000 gives a duration of 5000 ms, an
        // overlap of 2000 ms and a unique part of 3000 ms.
        return endMs - startMs;
    }

    /**
     * @return the duration unique to this chunk (after the overlap region)
     */
    public long getUniqueDurationMs() {
        // This is the part a consumer should keep to avoid duplicating the previous chunk. It is
        // zero when the overlap reaches endMs.
        return endMs - overlapEndMs;
    }

    /**
     * @return the duration of the overlap region
     */
    public long getOverlapDurationMs() {
        return overlapEndMs - overlapStartMs;
    }

    /**
     * @return true if this is the first chunk in the stream
     */
    public boolean isFirstChunk() {
        // True only for sequence 0, since numbering starts at zero.
        return sequenceNumber == 0;
    }

    /**
     * @return true if the audio file exists on disk
     */
    public boolean hasAudioFile() {
        // Checks the disk on every call, so the result can change if the file is deleted later.
        return audioFile != null && Files.exists(audioFile);
    }

    @Override
    public String toString() {
        return String.format("LiveChunk{seq=%d, start=%dms, end=%dms, unique=%dms, overlap=%dms, file=%s}",
                sequenceNumber, startMs, endMs, getUniqueDurationMs(), getOverlapDurationMs(),
                audioFile != null ? audioFile.getFileName() : "<null>");
    }
}
