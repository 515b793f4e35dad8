/*
 * Handles a closed or failed web socket, ignoring events from any socket that is no longer the
 * agent's current one. Mode 0 reports the close code and reason as a failure. In other modes, a
 * 401 or 403 status starts recovery: close the socket, rebuild the config, probe time sync,
 * refresh the access token and reconnect. Any other status goes straight to failure handling.
 */
package app.signage;

import okhttp3.WebSocket;

import org.json.JSONObject;

/** Handles a closed (mode 0) or failed (any other mode) agent web socket. */
public final class SocketEventTask implements Runnable {
    @Override public void run() { switch (mode) {
        case 0:
            if (webSocket == listener.agent.webSocket) {
                listener.agent.handleFailure(
                        "WSS_CLOSED",
                        new IllegalStateException(code + " " + (String) payload));
            }
            return;
        default: {
    final SignageAgent owner = listener.agent;
    if (webSocket != owner.webSocket) {
        return;
    }
    final int statusCode = code;
    if (statusCode != 401 && statusCode != 403) {
        owner.handleFailure("WSS_FAILED", (Throwable) payload);
        return;
    }
    final String reason = "WSS_HTTP_" + statusCode;
    if (owner.stopped) {
        return;
    }
    owner.closeSocket(false);
    try {
        final JSONObject config = ServerConfig.buildServerConfig(owner.context);
        try {
            owner.timeSync.runProbe(
                    config, true, "websocket_auth_recovery");
        } catch (final Exception syncFailure) {
            owner.timeSync.recordFailure(
                    "websocket_auth_recovery", syncFailure);
        }
        try {
            synchronized (owner.stateLock) {
                owner.refreshAccessToken(config);
            }
        } catch (final Exception tokenFailure) {
            final String tokenMessage = tokenFailure.getMessage() == null
                    ? "" : tokenFailure.getMessage();
            // A 401 or 403 during the token refresh drops the stored credentials and re-enrolls
            // instead of reconnecting; other refresh errors fall through to failure handling.
            if (tokenMessage.contains("central HTTP 401")
                    || tokenMessage.contains("central HTTP 403")) {
                owner.credentialStore.clearCredentials();
                owner.enroll(config);
                return;
            }
            throw tokenFailure;
        }
        owner.failureCount = 0;
        owner.connectWebSocket(config);
    } catch (final Exception e) {
        final Throwable previous = (Throwable) payload;
        // The original socket failure is attached as suppressed only when the recovery error has
        // no cause of its own.
        if (previous != null && e.getCause() == null) {
            e.addSuppressed(previous);
        }
        owner.handleFailure(reason, e);
    }
    return;
        } }
    }

    public final int mode;
    public final SignageAgent.SocketListener listener;
    public final WebSocket webSocket;
    public final int code;
    public final Object payload;
    public SocketEventTask(final SignageAgent.SocketListener listener,
                           final WebSocket webSocket, final int code,
                           final Object payload, final int mode) {
        this.mode = mode;
        this.listener = listener;
        this.webSocket = webSocket;
        this.code = code;
        this.payload = payload;
    }
}
