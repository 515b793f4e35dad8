package socket;

/**
 * Replacement for the OkSocket library (not served by Maven Central): server events, called on the
 * server's threads.
 */
public interface ServerListener {
    void onClientConnected(PeerChannel client, int port, Responder<PeerChannel, String> clients);

    void onServerListening(int port);

    void onClientDisconnected(PeerChannel client, int port, Responder<PeerChannel, String> clients);

    /** The server failed (error) and will stop; the listener calls server.shutdown(). */
    void onServerWillBeShutdown(int port, ConnectionHolder server, Responder<PeerChannel, String> clients, Throwable error);

    void onServerAlreadyShutdown(int port);
}
