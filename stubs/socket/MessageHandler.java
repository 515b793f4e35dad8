package socket;

import app.keyblob.BytePair;

/**
 * Replacement for the OkSocket library (not served by Maven Central): I/O callback of a client
 * that the server accepted. Called on the connection's I/O threads.
 */
public interface MessageHandler {
    /** A frame was read from the client. */
    void onMessage(BytePair payload, PeerChannel connection, Responder<PeerChannel, String> responder);

    /** A frame was written to the client. */
    void onEvent(ClientMessage message, PeerChannel connection, Responder<PeerChannel, String> responder);
}
