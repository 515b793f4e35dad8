package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

/**
 * Binds a fixed handler index to one callback class, so a single type can stand in for several
 * request handlers.
 */
public final class ControlRequestRouter implements HttpServerRequestCallback {
    // Index of the handler this callback forwards requests to.
    public final int route;
    public final TransferWebService service;
    public ControlRequestRouter(final TransferWebService service, final int route) {
        this.route = route;
        this.service = service;
    }

    /**
     * Indexes 0 to 4 are matched exactly. 5 and every other value, negatives included, reach
     * dispatchServeSpaFallback without any error.
     */
    @Override
    public final void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        switch (this.route) {
            case 0: {
                this.service.handleProtocolChangeLoginPassRoute(request, response);
                return;
            }
            case 1: {
                this.service.handleIrkeyDelete(request, response);
                return;
            }
            case 2: {
                this.service.handleApiStatusRuntime(request, response);
                return;
            }
            // sendResources is also route 3 of FileRequestRouter, so both indexes lead to
            // the same handler.
            case 3: {
                this.service.sendResources(request, response);
                return;
            }
            case 4: {
                TransferWebService.dispatchHandleWebRtcStopRequest(this.service, request, response);
                return;
            }
            default: {
                TransferWebService.dispatchServeSpaFallback(this.service, request, response);
                return;
            }
        }
    }
}
