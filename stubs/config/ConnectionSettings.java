package config;

/**
 * Replacement for the OkSocket library (not served by Maven Central): connection options.
 */
public class ConnectionSettings {
    /** Most clients the server keeps at once. */
    public int capacity = 50;
    /** Largest frame body accepted; a longer length prefix ends the connection. */
    public int maxFrameBytes = 5 * 1024 * 1024;
    public int connectTimeoutMs = 3000;
}
