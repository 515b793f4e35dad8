package socket;

/**
 * Replacement for the OkSocket library (not served by Maven Central): a message to send, as the
 * complete frame bytes that go on the wire.
 */
public interface ClientMessage {
    byte[] parse();
}
