package audiomanager.core;

/**
 * Listener for segment-level progress events during pre-segmented jobs.
 */
public interface SegmentProgressListener {
    
    /**
     * Called when a pre-segmented chunk completes transcription.
     * 
     * @param completedIndex Index of the completed segment
     * @param totalSegments Total number of segments in this job
     */
    void onSegmentCompleted(int completedIndex, int totalSegments);
}
