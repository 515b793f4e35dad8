/*
 * Runs one of two deferred error replies on a stored HTTP response, chosen by a fixed index.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public final class ResponseMessageTask implements Runnable {
    // Index of the task body to run.
    public final int route;
    public final AsyncHttpServerResponse response;
    public final Object payload;
    public ResponseMessageTask(final AsyncHttpServerResponse response, final Object payload, final int route) {
        this.route = route;
        this.response = response;
        this.payload = payload;
    }
    @Override
    public final void run() {
        // Route 0 needs a String payload. Any other index takes the default and needs a Throwable,
        // so a payload of the wrong type throws ClassCastException when run.
        switch (this.route) {
            case 0: {
                WebRtcCreateAnswerObserver.respondCreateAnswerFailure(this.response, (String)this.payload);
                return;
            }
            default: {
                TransferWebService.dispatchSendPeerCreateError(this.response, (Throwable)this.payload);
                return;
            }
        }
    }
}
