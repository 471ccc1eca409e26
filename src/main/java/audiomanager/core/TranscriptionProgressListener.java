package audiomanager.core;

/**
 * Stage-level progress listener for progress bar updates.
 */
public interface TranscriptionProgressListener {
    
    /**
     * Called when a processing stage starts.
     * 
     * @param stageName   Human-readable stage name
     * @param baseProgress Base progress for this stage (0.0-1.0)
     */
    void onStageStart(String stageName, double baseProgress);
    
    /**
     * Called to update progress within the current stage.
     * 
     * @param stageProgress Progress within stage (0.0-1.0)
     */
    void onStageProgress(double stageProgress);
}
