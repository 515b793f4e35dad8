package app.core;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.media3.exoplayer.h_2;
import androidx.media3.exoplayer.m_2;
import androidx.media3.ui.PlayerView;

import app.common.SessionToken;
import app.media.ConcatenatedTimeline;
import app.media.Message;
import app.media.PeriodInfo;
import app.model.Format;
import app.model.Timeline;
import app.output.Connection;
import app.output.DebugTags;
import app.output.EventSink;
import app.output.FrameSource;
import app.pipeline.Callbacks;
import app.pipeline.Pipe;
import app.pipeline.Reporter;
import app.player.ffmpeg.PlaybackEngine2;
import app.signage.DeviceInfoJson;
import app.signage.PlayerStatus;
import app.signage.SignageAgent;
import app.signage.SignageTaskHost;
import app.util.EventTracker;
import app.util.Preconditions;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocketImpl;
import com.koushikdutta.async.util.ThrottleTimeout;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.WebSocket;

import org.json.JSONObject;

/**
 * Runs one of many small callbacks chosen by kind, so callers can post a single class type. The
 * target and argument are cast to different types in each case, so a mismatched pair throws
 * ClassCastException only when run. Kind 9 and any kind above 19 fall through to the default
 * branch.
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
            case 0:
                ((FontLoader.Callback) this.target).onTypefaceLoaded((Typeface) this.argument);
                return;
            case 1: {
                androidx.media3.exoplayer.f_2 player = (androidx.media3.exoplayer.f_2) this.target;
                h_2.d_2 update = (h_2.d_2) this.argument;
                // The update's count is subtracted from the player's pending counter. The rest of
                // the update is applied only when the remainder reaches zero. Earlier partial
                // updates only record their discontinuity.
                int pendingAcks = player.H -= update.c;
                boolean discontinuity = update.d;
                boolean positionChanged = true;
                // The discontinuity is stored on the player so that it survives partial updates
                // until a zero-count update applies it.
                if (discontinuity) {
                    player.I = update.e;
                    player.J = true;
                }
                if (pendingAcks == 0) {
                    Timeline timeline = update.b.timeline;
                    // A change from a non-empty to an empty timeline resets the stored index to -1
                    // and the position to 0.
                    if (!player.j0.timeline.isEmpty() && timeline.isEmpty()) {
                        player.k0 = -1;
                        player.l0 = 0L;
                    }
                    if (!timeline.isEmpty()) {
                        List timelines = Arrays.asList(((ConcatenatedTimeline) timeline).timelines);
                        // Child timelines are matched to player.o by index, so the counts must be
                        // equal or checkArgument throws.
                        Preconditions.checkArgument(timelines.size() == player.o.size());
                        for (int i = 0; i < timelines.size(); i++) {
                            player.o.get(i).b = (Timeline) timelines.get(i);
                        }
                    }
                    // This is Long.MIN_VALUE + 1, passed as the position whenever no position
                    // change is reported.
                    long positionUs = -9223372036854775807L;
                    if (player.J) {
                        // If the period and position are the same as the current ones, the pending
                        // discontinuity is not reported as a position change.
                        if (update.b.periodId.equals(player.j0.periodId) && update.b.positionUs == player.j0.currentPositionUs) {
                            positionChanged = false;
                        }
                        if (positionChanged) {
                            // An empty timeline or an ad period uses the raw position. Otherwise
                            // the position is recomputed through B0.
                            if (!timeline.isEmpty() && !update.b.periodId.isAd()) {
                                PeriodInfo info = update.b;
                                positionUs = player.B0(timeline, info.periodId, info.positionUs);
                            } else {
                                positionUs = update.b.positionUs;
                            }
                        }
                    } else {
                        positionUs = -9223372036854775807L;
                        positionChanged = false;
                    }
                    // The flag is cleared so that the next batch starts without a pending
                    // discontinuity.
                    player.J = false;
                    player.J0(update.b, 1, positionChanged, player.I, positionUs, -1, false);
                }
                return;
            }
            case 2: {
                m_2.a_2 listener = (m_2.a_2) this.target;
                Pair pair = (Pair) this.argument;
                listener.this$0.h.l0((Integer) pair.first, (SessionToken.Info) pair.second);
                return;
            }
            case 3: {
                EventSink.Dispatcher dispatcher = (EventSink.Dispatcher) this.target;
                String text = (String) this.argument;
                EventSink sink = dispatcher.sink;
                int level = EventTracker.LEVEL;
                sink.writeText(text);
                return;
            }
            case 4: {
                EventSink.Dispatcher dispatcher = (EventSink.Dispatcher) this.target;
                Message message = (Message) this.argument;
                EventSink sink = dispatcher.sink;
                int level = EventTracker.LEVEL;
                sink.writeMessage(message);
                return;
            }
            case 5: {
                EventSink.Dispatcher dispatcher = (EventSink.Dispatcher) this.target;
                FrameSource.Frame frame = (FrameSource.Frame) this.argument;
                EventSink sink = dispatcher.sink;
                int level = EventTracker.LEVEL;
                sink.writeFrame(frame);
                return;
            }
            case 6: {
                FrameSource.FrameListener listener = (FrameSource.FrameListener) this.target;
                FrameSource.Frame frame = (FrameSource.Frame) this.argument;
                Object marker = DebugTags.MARKER;
                EventSink.Dispatcher dispatcher = ((Connection.ConnectionListener) listener).this$0.sinkHolder;
                Handler handler = dispatcher.handler;
                // The frame is reposted to the dispatcher's handler as kind 5. It is dropped when
                // no handler is set.
                if (handler != null) {
                    handler.post(new TaskRunnable(dispatcher, frame, 5));
                }
                return;
            }
            case 7: {
                androidx.media3.exoplayer.drm.b_2.e reference = (androidx.media3.exoplayer.drm.b_2.e) this.target;
                Format format = (Format) this.argument;
                androidx.media3.exoplayer.drm.b_2 manager = reference.this$0;
                if (manager.p != 0 && !reference.g) {
                    Looper looper = manager.t;
                    // Throws NullPointerException before anything is acquired or added to n.
                    Objects.requireNonNull(looper);
                    reference.f = manager.f(looper, reference.e, format, false);
                    reference.this$0.n.add(reference);
                }
                return;
            }
            case 8: {
                androidx.media3.exoplayer.drm.e.a_2 entry = (androidx.media3.exoplayer.drm.e.a_2) this.target;
                androidx.media3.exoplayer.drm.e session = (androidx.media3.exoplayer.drm.e) this.argument;
                session.m0(entry.a, entry.b);
                return;
            }
            case 10: {
                Pipe.Holder holder = (Pipe.Holder) this.target;
                Callbacks.Callback callback = (Callbacks.Callback) this.argument;
                // A null holder throws here, before the callback runs.
                Objects.requireNonNull(holder);
                callback.onComplete(holder);
                return;
            }
            case 11: {
                Reporter.Holder holder = (Reporter.Holder) this.target;
                Exception exception = (Exception) this.argument;
                Reporter reporter = holder.reporter;
                int level = EventTracker.LEVEL;
                reporter.reportError(exception);
                return;
            }
            case 12: {
                Reporter.Holder holder = (Reporter.Holder) this.target;
                String text = (String) this.argument;
                Reporter reporter = holder.reporter;
                int level = EventTracker.LEVEL;
                reporter.reportText(text);
                return;
            }
            case 13:
                PlayerView.a((PlayerView) this.target, (Bitmap) this.argument);
                return;
            case 14:
                AsyncServer.g((CompletedCallback) this.target, (Exception) this.argument);
                return;
            case 15:
                WebSocketImpl.c((WebSocketImpl) this.target, (byte[]) this.argument);
                return;
            case 16:
                WebSocketImpl.d((WebSocketImpl) this.target, (String) this.argument);
                return;
            case 17:
                ThrottleTimeout.b((ThrottleTimeout) this.target, this.argument);
                return;
            case 18: {
                SignageAgent.SocketListener listener = (SignageAgent.SocketListener) this.target;
                WebSocket webSocket = (WebSocket) this.argument;
                SignageAgent agent = listener.agent;
                // Only greet on the socket that is still current and while the agent is running
                if (!agent.stopped && webSocket == agent.webSocket) {
                    // A successful open resets the failure count before the greeting is sent.
                    agent.failureCount = 0;
                    agent.statusReporter.setConnectionState(PlayerStatus.ConnectionState.ONLINE, "ACTIVE");
                    try {
                        // The inbound cursor defaults to 0 when none has been stored. Any
                        // exception from building the JSON or sending it goes to handleFailure,
                        // and the heartbeat is scheduled only after send returns.
                        webSocket.send(agent.buildEnvelope("HELLO", new JSONObject().put("sessionId", agent.sessionId).put("device", DeviceInfoJson.buildDeviceInfo(agent.context, agent.stateStore, agent.rotationProbe)).put("inboundCursor", agent.preferences.getLong("inbound_cursor", 0L)).put("eventAckCursor", agent.eventStore.getAckCursor()).put("reportedState", agent.desiredStateStore.buildReport(agent.programRepository, agent.pendingTaskStore))).toString());
                        agent.scheduleHeartbeat();
                    } catch (Exception e) {
                        agent.handleFailure("HELLO_FAILED", e);
                    }
                }
                return;
            }
            case 19: {
                SignageTaskHost.PlaylistRegion region = (SignageTaskHost.PlaylistRegion) this.target;
                JSONObject jSONObject = (JSONObject) this.argument;
                Objects.requireNonNull(region);
                // The built-in text is used when the payload has no offlineText.
                region.showError(jSONObject.optString("offlineText", "网页加载超时"));
                return;
            }
            default: {
                SignageTaskHost.PlaylistRegion region = (SignageTaskHost.PlaylistRegion) this.target;
                PlaybackEngine2 engine = (PlaybackEngine2) this.argument;
                // A task posted for an engine that has since been replaced in either field does
                // nothing. The sync state is cleared before playback starts.
                if (engine == region.player && engine == region.syncPlayer) {
                    region.syncTimerTask = null;
                    region.lastSyncTarget = 0L;
                    region.startPlayback(engine);
                }
                return;
            }
        }
    }
}
