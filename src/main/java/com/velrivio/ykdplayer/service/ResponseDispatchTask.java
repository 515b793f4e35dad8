/*
 * Runs one deferred action, picked by a fixed index, when it is executed as a Runnable.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

public final class ResponseDispatchTask implements Runnable {
    // Index of the task body to run.
    public final int route;
    public final Object target;
    public final Object payload;
    public ResponseDispatchTask(final Object target, final Object payload, final int route) {
        this.route = route;
        this.target = target;
        this.payload = payload;
    }
    @Override
    public final void run() {
        // Target and payload are cast per branch. Index 0 and the default expect a response as
        // target. Index 1 expects a SignageDeviceAgentService and index 2 a
        // SignageOtaDownloadService. Payload is a String except in the default, which expects a
        // Throwable. Any index other than 0 to 2 takes the default, and a mismatched pair throws
        // ClassCastException when run.
        switch (this.route) {
            case 0: {
                WebRtcLocalDescriptionObserver.respondLocalSetFailure((AsyncHttpServerResponse)this.target, (String)this.payload);
                return;
            }
            case 1: {
                SignageDeviceAgentService.runApplyNetworkSignature((SignageDeviceAgentService)this.target, (String)this.payload);
                return;
            }
            case 2: {
                ((SignageOtaDownloadService)this.target).runConfirmed((String)this.payload);
                return;
            }
            default: {
                TransferWebService.dispatchSendPeerCreateError((AsyncHttpServerResponse)this.target, (Throwable)this.payload);
                return;
            }
        }
    }
}
