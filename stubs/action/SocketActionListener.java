package action;

import app.keyblob.BytePair;
import connection.ConnectionInfo;
import socket.ClientMessage;

/**
 * Replacement for the OkSocket library (not served by Maven Central): client connection events,
 * called on the client's threads. A disconnect the caller asked for is not reported. This
 * replacement sends no heartbeat and has no separate I/O manager thread, so onPulse and
 * onIoThreadShutdown are never called.
 */
public abstract class SocketActionListener {
    public void onConnected(ConnectionInfo info, String action) {
    }

    public void onConnectFailed(ConnectionInfo info, String action, Exception error) {
    }

    public void onDisconnected(ConnectionInfo info, String action, Exception error) {
    }

    public void onIoThreadShutdown(String action, Exception error) {
    }

    public void onRead(ConnectionInfo info, String action, BytePair data) {
    }

    public void onWrite(ConnectionInfo info, String action, ClientMessage message) {
    }

    public void onPulse(ConnectionInfo info, ClientMessage pulse) {
    }
}
