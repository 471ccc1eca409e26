package audiomanager.core;

/**
 * Collects the program's failures for error tracking; handed to the parts that report them.
 */
public class ErrorReporter {
}
