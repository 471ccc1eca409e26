package audiomanager.exceptions;

/**
 * Raised when an expected output fails its integrity check. Carries the {@code expectedOutputPath} so callers can
 * point at where the output should have been.
 *
 * Marked recoverable.
 */
public class OutputIntegrityException extends AudioManagerException {

    private final String expectedOutputPath;

    public OutputIntegrityException(String expectedOutputPath, String technicalMessage, String userMessage) {
        // The third argument marks this failure as recoverable; technical and user-facing messages
        // are kept apart.
        super(technicalMessage, userMessage, true);
        this.expectedOutputPath = expectedOutputPath;
    }

    public String getExpectedOutputPath() {
        return expectedOutputPath;
    }
}
