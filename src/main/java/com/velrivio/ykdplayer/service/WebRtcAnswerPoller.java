/*
 * Drives the last step of the answer chain on the server's async loop. Each pass calls
 * trySendAnswer and stops as soon as the shared responded flag is true; otherwise it re-posts
 * itself. Once answerDeadlineMs has passed, it replies 504 and closes the peer connection, so the
 * request cannot wait without bound.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

// Polls on the server thread until the local answer is sent or the deadline passes.
class WebRtcAnswerPoller implements Runnable {
    /**
     * Reaches the request's shared state as parent.parent.parent, which is the
     * WebRtcRemoteOfferObserver at the root of the chain.
     */
    public final WebRtcLocalDescriptionObserver parent;

    public WebRtcAnswerPoller(WebRtcLocalDescriptionObserver parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // responded is shared by every callback for this request. Once it is set, polling stops
        // without touching the response.
        if (parent.parent.parent.responded.get()) return;
        parent.parent.parent.trySendAnswer.run();
        if (parent.parent.parent.responded.get()) return;
        // Past the deadline, one last attempt is made, so an answer that becomes ready at the
        // deadline is still sent.
        if (System.currentTimeMillis() >= parent.parent.parent.answerDeadlineMs) {
            parent.parent.parent.trySendAnswer.run();
            // compareAndSet makes the 504 and the connection close happen once, even if another
            // callback races.
            if (parent.parent.parent.responded.compareAndSet(false, true)) {
                parent.parent.parent.service.mAsyncServer.post(() -> respondTimeout(parent.parent.parent.response));
                parent.parent.parent.closePc.run();
            }
            return;
        }
        // Re-arms every 120 ms on the server loop until a reply is sent or the deadline passes.
        parent.parent.parent.service.mAsyncServer.postDelayed(this, 120);
    }

    static void respondTimeout(AsyncHttpServerResponse response) {
        response.code(504).send("webrtc answer timeout (no local answer SDP)");
    }
}
