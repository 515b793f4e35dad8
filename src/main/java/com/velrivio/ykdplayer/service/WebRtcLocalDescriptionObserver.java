/*
 * Third link of the chain. Once the local answer is applied, it schedules the first
 * WebRtcAnswerPoller pass 120 ms later on the server loop. If applying it fails, it answers 500
 * unless a reply was already sent, and it closes the connection.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import logging.Logger;

/**
 * Observer for setLocalDescription. The create callbacks stay empty because this observer only
 * sets.
 */
class WebRtcLocalDescriptionObserver implements SdpObserver {
    /**
     * Two hops up, parent.parent is the root WebRtcRemoteOfferObserver that owns the request
     * state.
     */
    public final WebRtcCreateAnswerObserver parent;

    public WebRtcLocalDescriptionObserver(WebRtcCreateAnswerObserver parent) {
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
        WebRtcAnswerPoller poll = new WebRtcAnswerPoller(this);
        // The first pass waits the same 120 ms as every later one. Nothing here bounds the wait;
        // the poller checks the deadline itself.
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
