package audiomanager.exceptions;

/**
 * A transcription that failed: the engine could not run, failed, or gave no usable output.
 */
public class TranscriptionException extends AudioManagerException {

    /**
     * @param technicalMessage the message for the log
     * @param userMessage the message for the user
     * @param recoverable whether a retry may succeed
     */
    public TranscriptionException(String technicalMessage, String userMessage, boolean recoverable) {
        super(technicalMessage, userMessage, recoverable);
    }

    /**
     * @param technicalMessage the message for the log
     * @param userMessage the message for the user
     * @param recoverable whether a retry may succeed
     * @param cause the underlying failure
     */
    public TranscriptionException(String technicalMessage, String userMessage, boolean recoverable, Throwable cause) {
        super(technicalMessage, userMessage, recoverable, cause);
    }
}
