package connection;

/**
 * Replacement for the OkSocket library (not served by Maven Central): the address a client
 * connects to.
 */
public final class ConnectionInfo {
    public final String ip;
    public final int port;

    public ConnectionInfo(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
