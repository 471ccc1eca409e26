package audiomanager.exceptions;

/**
 * Base of the program's own failures: a technical message for the log, a message for the user,
 * and whether the user can retry.
 */
public class AudioManagerException extends Exception {

    private final String userMessage;
    private final boolean recoverable;

    /**
     * @param technicalMessage the message for the log
     * @param userMessage the message for the user
     * @param recoverable whether a retry may succeed
     */
    public AudioManagerException(String technicalMessage, String userMessage, boolean recoverable) {
        super(technicalMessage);
        this.userMessage = userMessage;
        this.recoverable = recoverable;
    }

    /**
     * @param technicalMessage the message for the log
     * @param userMessage the message for the user
     * @param recoverable whether a retry may succeed
     * @param cause the underlying failure
     */
    public AudioManagerException(String technicalMessage, String userMessage, boolean recoverable, Throwable cause) {
        super(technicalMessage, cause);
        this.userMessage = userMessage;
        this.recoverable = recoverable;
    }

    /** @return the message for the user */
    public String getUserMessage() {
        return userMessage;
    }

    /** @return whether a retry may succeed */
    public boolean isRecoverable() {
        return recoverable;
    }
}
