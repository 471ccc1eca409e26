package audiomanager.core;

/**
 * Keeps the transcription models; handed to the alignment model manager.
 */
public class ModelManager {
}
