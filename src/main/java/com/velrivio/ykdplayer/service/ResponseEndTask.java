package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public final class ResponseEndTask implements Runnable {
    // Index of the task body to run.
    public final int route;
    public final AsyncHttpServerResponse response;
    public ResponseEndTask(final AsyncHttpServerResponse response, final int route) {
        this.route = route;
        this.response = response;
    }
    @Override
    public final void run() {
        // Route 0 calls respondTimeout. Every other value, negatives included, calls
        // sendMissingSdp.
        switch (this.route) {
            case 0: {
                WebRtcAnswerPoller.respondTimeout(this.response);
                return;
            }
            default: {
                TransferWebService.sendMissingSdp(this.response);
                return;
            }
        }
    }
}
