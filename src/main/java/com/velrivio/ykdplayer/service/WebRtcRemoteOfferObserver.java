/*
 * Starts answering an HTTP offer and holds everything the later steps need: the server to post
 * replies on, the peer connection, the responded flag, the trySendAnswer and closePc runnables,
 * the deadline and the response. Only this object is built with that state. Each later observer
 * keeps a link to its predecessor and reaches the state through the chain of parent fields. Every
 * failure path replies 500 only if its compareAndSet on responded wins, and then runs closePc.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import logging.Logger;

/**
 * First observer in the answer chain. setRemoteDescription succeeds, then createAnswer, then
 * setLocalDescription, then polling until trySendAnswer replies or answerDeadlineMs passes. All
 * steps share responded, so these handlers send at most one HTTP reply.
 */
class WebRtcRemoteOfferObserver implements SdpObserver {
    public final TransferWebService service;
    public final PeerConnection pc;
    /**
     * Shared with the caller. Whichever step first changes it from false to true is the one that
     * writes the HTTP reply.
     */
    public final AtomicBoolean responded;
    public final Runnable trySendAnswer;
    /**
     * An absolute time in epoch milliseconds, compared with System.currentTimeMillis, not a
     * duration.
     */
    public final long answerDeadlineMs;
    public final AsyncHttpServerResponse response;
    public final Runnable closePc;

    public WebRtcRemoteOfferObserver(TransferWebService service, PeerConnection pc, AtomicBoolean responded,
                         Runnable trySendAnswer, long answerDeadlineMs,
                         AsyncHttpServerResponse response, Runnable closePc) {
        this.service = service;
        this.pc = pc;
        this.responded = responded;
        this.trySendAnswer = trySendAnswer;
        this.answerDeadlineMs = answerDeadlineMs;
        this.response = response;
        this.closePc = closePc;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public void onSetSuccess() {
        Logger.d("webrtc setRemoteDescription OK, createAnswer...");
        // Empty constraints, so the answer uses WebRTC defaults.
        MediaConstraints answerConstraints = new MediaConstraints();
        // The new observer keeps a link to this one, which is how the later steps find pc,
        // responded and response.
        pc.createAnswer(new WebRtcCreateAnswerObserver(this), answerConstraints);
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        Logger.d("webrtc setRemoteDescription failed: " + error);
        if (responded.compareAndSet(false, true)) {
            // The reply is written on the server loop rather than on the WebRTC callback thread.
            service.mAsyncServer.post(() -> {
                response.code(500).send("webrtc setRemoteDescription failed: " + error);
            });
        }
        // closePc runs whether or not this step won the flag.
        closePc.run();
    }
}
