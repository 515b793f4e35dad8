/*
 * Routes an HTTP request to a handler on TransferWebService, chosen by an index fixed at
 * construction and with no path argument. Each branch calls either an instance method on the
 * service or a static dispatch helper that takes the service first.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

public final class FileRequestRouter implements HttpServerRequestCallback {
    // Index of the handler this callback forwards requests to.
    public final int route;
    public final TransferWebService service;
    /**
     * The index is not range-checked. Because both fields are final, each instance keeps sending
     * requests to the one branch its index selects.
     */
    public FileRequestRouter(final TransferWebService service, final int route) {
        this.route = route;
        this.service = service;
    }

    /**
     * Indexes 0 to 4 are matched exactly. 5 and every other value, negatives included, reach
     * dispatchServeLoginPage without any error.
     */
    @Override
    public final void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        switch (this.route) {
            case 0: {
                // Example: route 0 hands the service to the static helper dispatchHandleIrkeyGet
                // as an argument, whereas case 1 calls a method on the service directly.
                TransferWebService.dispatchHandleIrkeyGet(this.service, request, response);
                return;
            }
            case 1: {
                this.service.handleSignageLoginRoute(request, response);
                return;
            }
            case 2: {
                TransferWebService.dispatchHandleScreenMirrorDiscoveryRoute(this.service, request, response);
                return;
            }
            case 3: {
                this.service.sendResources(request, response);
                return;
            }
            case 4: {
                this.service.handleCapabilitiesRequest(request, response);
                return;
            }
            default: {
                TransferWebService.dispatchServeLoginPage(this.service, request, response);
                return;
            }
        }
    }
}
