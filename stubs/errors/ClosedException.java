package errors;

/**
 * Replacement for the OkSocket library (not served by Maven Central): a connection was closed on
 * purpose.
 */
public class ClosedException extends RuntimeException {
    public ClosedException() {
        super("connection closed");
    }
}
