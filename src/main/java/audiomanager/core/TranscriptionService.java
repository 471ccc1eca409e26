package audiomanager.core;

import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;

/**
 * Common interface for all transcription engines.
 * 
 * This interface provides a unified API for batch processing, regardless of
 * which underlying transcription engine is used.
 */
public interface TranscriptionService {

    /**
     * Transcribe an audio file with the specified configurations
     * 
     * @param audioFilePath       Path to the audio file
     * @param transcriptionConfig Transcription configuration (model, language,
     *                            etc.)
     * @param progressCallback    Progress callback for per-file updates
     * @param progressWeight      Weight of this task in overall progress
     * @return TranscriptionResult with transcript and metadata
     * @throws Exception if transcription fails
     */
    TranscriptionResult transcribe(
            String audioFilePath,
            TranscriptionConfig transcriptionConfig,
            AudioProcessor.ProgressCallback progressCallback,
            double progressWeight) throws Exception;
}
