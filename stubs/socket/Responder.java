package socket;

/**
 * Replacement for the OkSocket library (not served by Maven Central): the server's pool of
 * connected clients, keyed by K.
 */
public interface Responder<T, K> {
    int size();
}
