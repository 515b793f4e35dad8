package errors;

/**
 * Replacement for the OkSocket library (not served by Maven Central): a connection was pushed out
 * of the server's pool.
 */
public class EvictedException extends RuntimeException {
    public EvictedException(String message) {
        super(message);
    }
}
