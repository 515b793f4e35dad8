package app.dispatch;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.media3.ui.PlayerView;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.AsyncHttpServerResponseImpl;
import com.koushikdutta.async.util.ThrottleTimeout;
import com.velrivio.ykdplayer.core.control.PlayerControlRequest;
import com.velrivio.ykdplayer.service.TransferWebService;
import com.velrivio.ykdplayer.sync.SyncEnvelope;
import com.velrivio.ykdplayer.sync.SyncSendable;

import analytics.ListenerEvent;
import analytics.PlayerEventCollector;
import analytics.PlayerEventListener;

import app.signage.SignageAgent;
import app.signage.SignageTaskHost;

import app.sync.Discovery;
import app.sync.DiscoveryBridge;
import app.sync.SignageSyncController;
import app.sync.StateBroadcaster;
import app.sync.StateHeader;
import app.sync.SyncBridge;

import codec.FlushCoordinator;

import extractor.ChannelState;

import source.MediaLoader;

import util.Dispatcher;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Arrays;

import org.webrtc.PeerConnection;

/**
 * Runnable that performs one of several small tasks, chosen by {@code kind}.
 */
public final class SyncDispatchTask implements Runnable {
    public final int kind;
    public final Object payload;

    public SyncDispatchTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    private final void receiveSyncPackets() {
        StateBroadcaster b = (StateBroadcaster) payload;

            byte[] buf = new byte[88];
            while (b.running && !b.sending) {
                try {
                    DatagramSocket s = b.socket;
                    if (s == null || s.isClosed()) {
                        break;
                    }
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);

                    long receiveNs = SystemClock.elapsedRealtimeNanos();
                    StateHeader header = StateHeader.parse(p.getData(), p.getLength());
                    
                    if (header == null) {
                        synchronized(b.sendLock) {
                            b.receivedBytes++;
                        }
                        continue;
                    }

                    if (header.width != b.channelCrc) {
                        synchronized(b.sendLock) {
                            b.lastSendNs++;
                        }
                        continue;
                    }

                    String peer = p.getAddress() != null ? p.getAddress().getHostAddress() : "";
                    String channelName = b.channelName;
                    if (channelName != null && !channelName.isEmpty() && !channelName.equals(peer)) {
                        synchronized(b.sendLock) {
                            b.lastReceiveNs++;
                        }
                        continue;
                    }

                    if (header.height != b.sequence) {
                        b.sequence = header.height;
                        b.lastTimestamp = 0;
                    }

                    if (header.timelineBaseUs <= b.lastTimestamp) {
                        synchronized(b.sendLock) {
                            b.deadlineNs++;
                        }
                        continue;
                    }

                    b.lastTimestamp = header.timelineBaseUs;
                    
                    synchronized(b.sendLock) {
                        b.sentBytes++;
                        if (b.lastPositionUs > 0) {
                            b.history[b.lastStatus] = receiveNs - b.lastPositionUs;
                            b.lastStatus = (b.lastStatus + 1) % b.history.length;
                            b.retryCount++;
                        }
                        b.lastPositionUs = receiveNs;
                    }

                    StateBroadcaster.StateSnapshot snapshot = new StateBroadcaster.StateSnapshot(header, receiveNs, peer);
                    StateBroadcaster.StateSnapshot old = b.latestState.getAndSet(snapshot);
                    if (old != null) {
                        synchronized(b.sendLock) {
                            b.offsetNs++;
                        }
                    }
                } catch (java.net.SocketException e) {
                    // 正常关闭，静默退出
                    break;
                } catch (Throwable t) {
                    synchronized(b.sendLock) {
                        b.receivedBytes++;
                    }
                }
            }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    Activity activity = (Activity) payload;
                    if (!activity.isFinishing()) {
                        boolean recreated = false;
                        if (Build.VERSION.SDK_INT >= 28) {
                            activity.recreate();
                            recreated = true;
                        } else if (!(ActivityRecreator.needsRelaunchCall() && ActivityRecreator.relaunchMethod == null
                                || ActivityRecreator.legacyLifecycleMethod == null && ActivityRecreator.lifecycleMethod == null)) {
                            try {
                                Object token = ActivityRecreator.tokenField.get(activity);
                                if (token != null) {
                                    Object mainThread = ActivityRecreator.mainThreadField.get(activity);
                                    if (mainThread != null) {
                                        Application application = activity.getApplication();
                                        ActivityRecreator.LifecycleCallbacks callbacks = new ActivityRecreator.LifecycleCallbacks(activity);
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        Handler handler = ActivityRecreator.mainHandler;
                                        handler.post(new ActivityHolderSetTask(callbacks, token));
                                        try {
                                            if (ActivityRecreator.needsRelaunchCall()) {
                                                Method relaunch = ActivityRecreator.relaunchMethod;
                                                Object[] args = new Object[9];
                                                args[0] = token;
                                                args[1] = null;
                                                args[2] = null;
                                                args[3] = 0;
                                                args[4] = Boolean.FALSE;
                                                args[5] = null;
                                                args[6] = null;
                                                args[7] = Boolean.FALSE;
                                                args[8] = Boolean.FALSE;
                                                relaunch.invoke(mainThread, args);
                                            } else {
                                                activity.recreate();
                                            }
                                        } catch (Throwable t) {
                                            ActivityRecreator.mainHandler.post(new UnregisterCallbacksTask(application, callbacks));
                                            throw t;
                                        }
                                        handler.post(new UnregisterCallbacksTask(application, callbacks));
                                        recreated = true;
                                    }
                                }
                            } catch (Throwable t) {
                                // falls back to a plain recreate below
                            }
                        }
                        if (!recreated) {
                            activity.recreate();
                        }
                    }
                }
                break;
            case 1:
                {
                    View view = (View) payload;
                    ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                }
                break;
            case 2:
                ZtlApi.Commands.execute(payload);
                throw null;
            case 3:
                {
                    PlayerEventCollector collector = (PlayerEventCollector) payload;
                    PlayerEventListener.EventStamp eventTime = collector.createEventTime();
                    ListenerEvent event = new ListenerEvent(eventTime, 0);
                    collector.eventTimes.put(1028, eventTime);
                    Dispatcher listeners = collector.listeners;
                    listeners.queue(1028, event);
                    listeners.flush();
                    collector.listeners.release();
                }
                break;
            case 4:
                {
                    androidx.media3.exoplayer.drm.b_2.e reference = (androidx.media3.exoplayer.drm.b_2.e) payload;
                    if (!reference.g) {
                        androidx.media3.exoplayer.drm.d_2 session = reference.f;
                        if (session != null) {
                            session.d(reference.e);
                        }
                        reference.this$0.n.remove(reference);
                        reference.g = true;
                    }
                }
                break;
            case 5:
                {
                    MediaLoader loader = (MediaLoader) payload;
                    loader.released = true;
                    loader.checkReleased();
                }
                break;
            case 6:
                {
                    FlushCoordinator coordinator = (FlushCoordinator) payload;
                    synchronized (coordinator.lock) {
                        if (!coordinator.shutDown) {
                            long remaining = coordinator.pendingFlushes -= 1L;
                            if (remaining <= 0L) {
                                if (remaining < 0L) {
                                    IllegalStateException error = new IllegalStateException();
                                    synchronized (coordinator.lock) {
                                        coordinator.pendingException = error;
                                    }
                                } else {
                                    coordinator.flush();
                                }
                            }
                        }
                    }
                }
                break;
            case 7:
                androidx.media3.exoplayer.rtsp.l_2.h((androidx.media3.exoplayer.rtsp.l_2) payload);
                break;
            case 8:
                ((ChannelState) payload).ended = true;
                break;
            case 9:
                ((PlayerView) payload).invalidate();
                break;
            case 10:
                AsyncHttpServerResponseImpl.f((AsyncHttpServerResponseImpl) payload);
                break;
            case 11:
                ThrottleTimeout.a((ThrottleTimeout) payload);
                break;
            case 12:
                {
                    SignageAgent agent = (SignageAgent) payload;
                    agent.closeSocket(false);
                    agent.failureCount = 0;
                    agent.connect();
                }
                break;
            case 13:
                {
                    SignageTaskHost.RetryTask task = (SignageTaskHost.RetryTask) payload;
                    if (!task.cancelled && !task.finished) {
                        task.attempts = 0;
                        task.start();
                    }
                }
                break;
            case 14:
                ((SignageTaskHost.Job) payload).execute();
                break;
            case 15:
                {
                    SignageTaskHost.Session session = (SignageTaskHost.Session) payload;
                    if (!session.closed && !session.failed) {
                        session.refresh();
                    }
                }
                break;
            case 18:
                receiveSyncPackets();
                break;
            case 16:
                {
                    SyncBridge sync = (SyncBridge) payload;
                    if (sync.controller.isSlave()) {
                        if (!sync.controller.rejoinPending) {
                            sync.controller.beginRejoin("master_connected");
                        }
                        SignageSyncController.logSync("sync master connected ip=" + sync.controller.masterIp);
                        SignageSyncController helloController = sync.controller;
                        SyncEnvelope hello = SyncEnvelope.ofType("HELLO");
                        hello.v = 3;
                        hello.seq = helloController.sendSequence += 1L;
                        hello.sendTimeNs = SystemClock.elapsedRealtimeNanos();
                        hello.deviceId = helloController.deviceId;
                        hello.deviceIp = helloController.deviceIp;
                        helloController.sender.send(new SyncSendable(hello));
                        SignageSyncController snapshotController = sync.controller;
                        SyncEnvelope snapshotRequest = SyncEnvelope.ofType("SNAPSHOT_REQ");
                        snapshotRequest.v = 3;
                        snapshotRequest.seq = snapshotController.sendSequence += 1L;
                        snapshotRequest.sendTimeNs = SystemClock.elapsedRealtimeNanos();
                        snapshotRequest.deviceId = snapshotController.deviceId;
                        snapshotRequest.deviceIp = snapshotController.deviceIp;
                        snapshotController.sender.send(new SyncSendable(snapshotRequest));
                        sync.controller.mainHandler.removeCallbacks(sync.controller.clockRequester);
                        sync.controller.mainHandler.post(sync.controller.clockRequester);
                    }
                }
                break;
            case 17:
                // discovery receive loop
                {
                    Discovery discovery = (Discovery) payload;

                    byte[] buf = new byte[100];
                    while (discovery.running) {
                        MulticastSocket socket = discovery.socket;
                        if (socket == null || socket.isClosed()) break;
                        try {
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);
                            discovery.socket.receive(packet);

                            String raw = new String(packet.getData(), 0, packet.getLength()).trim();
                            if (!raw.isEmpty() && !discovery.token.equals(raw)) {
                                if (raw.startsWith(discovery.prefix)) {
                                    String payloadText = raw.substring(discovery.prefix.length());
                                    String[] parts = payloadText.split(":");
                                    String to = parts.length >= 1 ? parts[0].trim() : raw;
                                    // The port is parsed but its value is not used
                                    if (parts.length >= 2) {
                                        try { Integer.parseInt(parts[1].trim()); } catch (Throwable ignored) {}
                                    }
                                    if (!to.equals(discovery.announcement)) {
                                        Discovery.DiscoveryListener listener = discovery.listener;
                                        if (listener != null) {
                                            ((DiscoveryBridge) listener).controller.mainHandler.post(
                                                new app.tasks.DiscoveryTask((DiscoveryBridge) listener, to, 12)
                                            );
                                        }
                                    }
                                }
                            }
                            Arrays.fill(buf, (byte) 0);
                        } catch (SocketException se) {
                            // 套接字被关闭，正常退出
                            app.logging.Logger.d("sync discovery socket closed, slave receiver exit");
                            break;
                        } catch (Throwable t) {
                            discovery.reportError(t);
                        }
                    }
                }
                break;
            case 19:
                TransferWebService.handleControlRequest((PlayerControlRequest) payload);
                break;
            case 20:
                TransferWebService.handlePeerConnection((PeerConnection) payload);
                break;
            default:
                TransferWebService.handleResponse((AsyncHttpServerResponse) payload);
                break;
        }
    }
}
