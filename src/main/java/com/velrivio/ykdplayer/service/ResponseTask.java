/*
 * Holds an HTTP response so one of two WebRTC error replies can be sent later by whoever runs this
 * Runnable.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

/**
 * Only kind 0 runs dispatchSendNullPeerConnectionError. Any non-zero kind runs
 * dispatchSendWebRtcNotReady.
 */
public final class ResponseTask implements Runnable {
    public final int kind;
    public final AsyncHttpServerResponse response;

    public ResponseTask(AsyncHttpServerResponse _response, int _kind) {
        this.kind = _kind;
        this.response = _response;
    }

    @Override
    public final void run() {
        // Tested as non-zero rather than equal to 1, so kind 5 or -1 also gives the not-ready
        // reply.
        if (this.kind != 0) {
            TransferWebService.dispatchSendWebRtcNotReady(this.response);
            return;
        }

        TransferWebService.dispatchSendNullPeerConnectionError(this.response);
    }
}
