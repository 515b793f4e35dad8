package app.core;

import app.player.ffmpeg.PlaybackEngine;
import app.signage.DeviceInfoJson;
import app.signage.PlayerStatus;
import app.signage.SignageAgent;
import app.signage.SignageTaskHost;

import java.util.Objects;

import okhttp3.WebSocket;

import org.json.JSONObject;

/**
 * Runs one of many small callbacks chosen by kind, so callers can post a single class type. The
 * target and argument are cast to different types in each case, so a mismatched pair throws
 * ClassCastException only when run. Any kind other than 18 and 19 falls through to the default
 * branch. (The library kinds 0-17 this class also carried, media3, AndroidAsync and androidx
 * lambdas calling their private members, are left out.)
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public TaskRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 18: {
                SignageAgent.SocketListener listener = (SignageAgent.SocketListener) this.target;
                WebSocket webSocket = (WebSocket) this.argument;
                SignageAgent agent = listener.agent;
                // Only greet on the socket that is still current and while the agent is running
                if (!agent.stopped && webSocket == agent.webSocket) {
                    // A successful open resets the failure count before the greeting is sent.
                    agent.failureCount = 0;
                    agent.playerStatus.setConnectionState(PlayerStatus.ConnectionState.ONLINE, "ACTIVE");
                    try {
                        // The inbound cursor defaults to 0 when none has been stored. Any
                        // exception from building the JSON or sending it goes to handleFailure,
                        // and the heartbeat is scheduled only after send returns.
                        webSocket.send(agent.buildEnvelope("HELLO", new JSONObject().put("sessionId", agent.sessionId).put("device", DeviceInfoJson.buildDeviceInfo(agent.context, agent.storage, agent.settingsClient)).put("inboundCursor", agent.preferences.getLong("inbound_cursor", 0L)).put("eventAckCursor", agent.eventStore.getAckCursor()).put("reportedState", agent.desiredStateStore.buildReport(agent.programRepository, agent.pendingTaskStore))).toString());
                        agent.scheduleHeartbeat();
                    } catch (Exception e) {
                        agent.handleFailure("HELLO_FAILED", e);
                    }
                }
                return;
            }
            case 19: {
                SignageTaskHost.PlaylistRegion region = (SignageTaskHost.PlaylistRegion) this.target;
                JSONObject payload = (JSONObject) this.argument;
                Objects.requireNonNull(region);
                // The built-in text is used when the payload has no offlineText.
                region.showMessage(payload.optString("offlineText", "网页加载超时"));
                return;
            }
            default: {
                SignageTaskHost.PlaylistRegion region = (SignageTaskHost.PlaylistRegion) this.target;
                PlaybackEngine engine = (PlaybackEngine) this.argument;
                // A task posted for an engine that has since been replaced in either field does
                // nothing. The sync state is cleared before playback starts.
                if (engine == region.player && engine == region.syncedPlayer) {
                    region.syncTask = null;
                    region.syncTargetNanos = 0L;
                    region.startSyncedPlayback(engine);
                }
                return;
            }
        }
    }
}
