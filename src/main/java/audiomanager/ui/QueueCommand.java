package audiomanager.ui;

/**
 * A single reversible queue mutation.
 */
public interface QueueCommand {

    /** Reverses the mutation. */
    void undo();

    /** Re-applies the mutation. */
    void redo();

    /** Short human-readable description of the mutation. */
    String description();
}
