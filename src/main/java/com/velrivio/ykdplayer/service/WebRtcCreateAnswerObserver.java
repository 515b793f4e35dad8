/*
 * Second link of the answer chain. When WebRTC has built the answer SDP, it is passed unchanged to
 * setLocalDescription along with the next observer. A failure to build it ends the request with a
 * 500.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import logging.Logger;

/**
 * Observer for createAnswer. On success it hands the SDP to setLocalDescription. The set callbacks
 * stay empty.
 */
class WebRtcCreateAnswerObserver implements SdpObserver {
    /**
     * The root observer, which holds the peer connection, the shared responded flag, the response
     * and closePc.
     */
    public final WebRtcRemoteOfferObserver parent;

    public WebRtcCreateAnswerObserver(WebRtcRemoteOfferObserver parent) {
        this.parent = parent;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        Logger.d("webrtc createAnswer OK, setLocalDescription...");
        parent.pc.setLocalDescription(new WebRtcLocalDescriptionObserver(this), sdp);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        Logger.d("webrtc createAnswer failed: " + error);
        // A 500 is sent only if no other step has replied yet. The connection is closed either
        // way.
        if (parent.responded.compareAndSet(false, true)) {
            // Posting moves the write off the WebRTC callback thread and onto the server loop.
            parent.service.mAsyncServer.post(() -> respondCreateAnswerFailure(parent.response, error));
        }
        parent.closePc.run();
    }

    @Override
    public void onSetFailure(String error) {
    }

    static void respondCreateAnswerFailure(AsyncHttpServerResponse response, String error) {
        response.code(500).send("webrtc createAnswer failed: " + error);
    }
}
