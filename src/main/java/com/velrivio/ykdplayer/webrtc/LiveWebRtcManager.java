/*
 * Keeps process-wide live-sharing state in one singleton. The application context and the capture
 * result together make it ready. It also holds a viewer count and a weak reference to the pulse
 * view. State methods synchronize on the instance because the signalling thread and the
 * main-thread pulse read the same fields. The pulse loop runs on the main looper from the first
 * viewer start until the count returns to zero.
 */
package com.velrivio.ykdplayer.webrtc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.webrtc.PeerConnection;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;

/**
 * Live screen sharing over WebRTC. The playback activity initializes it and hands over the
 * screen-capture permission result; from then on it is ready and creates one peer connection per
 * viewer on its own signalling thread. While any viewer watches, the refresh-pulse view is
 * toggled so that the screen keeps producing frames even when the picture is still.
 */
public final class LiveWebRtcManager {
    /** Result of createPeerConnectionAsync: the connection, or the error that prevented it. */
    public interface PeerConnectionCallback {
        /**
         * Called on the signalling thread. Exactly one of the two arguments is non-null.
         */
        void onPeerConnection(PeerConnection peerConnection, Throwable error);
    }

    /**
     * The alpha flips every 500 ms, so one full on-off cycle takes a second.
     */
    private static final long PULSE_INTERVAL_MS = 500L;
    private static final LiveWebRtcManager INSTANCE = new LiveWebRtcManager();

    /**
     * A single thread means peer connections are created one at a time, in submission order.
     */
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> new Thread(r, "webrtc-signaling"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable pulse = this::pulseOnce;

    private Context appContext;
    private Intent projectionResultData;
    /**
     * Weak, so the manager never keeps the view from being collected. It starts empty, so pulses
     * change nothing until a view is set.
     */
    private WeakReference<View> refreshPulseView = new WeakReference<>(null);
    /**
     * Never goes below zero, because a stop at zero is ignored.
     */
    private int viewers;

    private LiveWebRtcManager() {
    }

    public static LiveWebRtcManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public synchronized void setRefreshPulseView(View view) {
        refreshPulseView = new WeakReference<>(view);
    }

    /** The screen-capture permission result; a null result leaves the manager not ready. */
    public synchronized void setMediaProjectionPermissionResultData(Intent data) {
        projectionResultData = data;
        Logger.d("webrtc screen capture " + (data != null ? "granted" : "cleared"));
    }

    public synchronized boolean isReady() {
        return appContext != null && projectionResultData != null;
    }

    public synchronized void onViewerSessionStart() {
        viewers++;
        // Only the 0-to-1 transition posts the pulse, so a second viewer does not start a second,
        // overlapping loop.
        if (viewers == 1) {
            mainHandler.post(pulse);
        }
    }

    public synchronized void onViewerSessionStop() {
        if (viewers == 0) return;
        viewers--;
        if (viewers == 0) {
            // Removing pending pulses and then posting the reset on the same looper leaves the
            // view transparent after the last viewer. A pass that was already queued also sees
            // zero and stops.
            mainHandler.removeCallbacks(pulse);
            mainHandler.post(() -> {
                View view = refreshPulseView.get();
                if (view != null) view.setAlpha(0f);
            });
        }
    }

    /** Creates a viewer's peer connection on the signalling thread and reports it to callback. */
    public void createPeerConnectionAsync(PeerConnection.Observer observer, PeerConnectionCallback callback) {
        signaling.execute(() -> {
            PeerConnection peerConnection;
            try {
                // Readiness is checked when the task runs, not when it is submitted.
                if (!isReady()) throw new IllegalStateException("screen capture not ready");
                peerConnection = new PeerConnection(observer);
            } catch (Throwable error) {
                callback.onPeerConnection(null, error);
                return;
            }
            // The callback sits outside the try, so an exception it throws is not reported back as
            // a creation error.
            callback.onPeerConnection(peerConnection, null);
        });
    }

    private void pulseOnce() {
        View view;
        synchronized (this) {
            // Returning without re-posting is what ends the loop once the count is zero.
            if (viewers == 0) return;
            view = refreshPulseView.get();
        }
        if (view != null) {
            // A nearly invisible change is enough to make the screen redraw.
            view.setAlpha(view.getAlpha() > 0f ? 0f : 0.02f);
        }
        mainHandler.postDelayed(pulse, PULSE_INTERVAL_MS);
    }
}
