package socket;

/**
 * Replacement for the OkSocket library (not served by Maven Central): one client connection
 * accepted by the server.
 */
public interface PeerChannel {
    /** Unique key of this connection in the server's pool. */
    String getId();

    /** Queues a frame for sending. */
    Object enqueue(ClientMessage message);

    /** Adds an I/O callback; the first one starts the connection's reading and writing. */
    void send(MessageHandler handler);

    void removePending(MessageHandler handler);

    void disconnect(Exception error);

    void close();
}
