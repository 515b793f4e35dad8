package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import logging.Logger;

/**
 * Observer for setLocalDescription. The create callbacks stay empty because this observer only
 * sets.
 */
class TransferWebService$3$1$1 implements SdpObserver {
    public final TransferWebService$3$1 parent;

    public TransferWebService$3$1$1(TransferWebService$3$1 parent) {
        this.parent = parent;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public void onSetSuccess() {
        Logger.d("webrtc setLocalDescription OK, polling for candidates...");
        // Polling starts only after the local description is set. The poll reaches the shared
        // request state through the parent links.
        TransferWebService$3$1$1$1 poll = new TransferWebService$3$1$1$1(this);
        parent.parent.service.mAsyncServer.postDelayed(poll, 120);
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        Logger.d("webrtc setLocalDescription failed: " + error);
        // Only the first failing step replies. The peer connection is closed whether or not this
        // step sent the reply.
        if (parent.parent.responded.compareAndSet(false, true)) {
            // The reply is written on the server loop rather than on the WebRTC callback thread.
            parent.parent.service.mAsyncServer.post(() -> respondLocalSetFailure(parent.parent.response, error));
        }
        parent.parent.closePc.run();
    }

    static void respondLocalSetFailure(AsyncHttpServerResponse response, String error) {
        response.code(500).send("webrtc setLocalDescription failed: " + error);
    }
}
