/*
 * Routes an HTTP request to a handler on TransferWebService, chosen by an integer index fixed at
 * construction, and passes along a stored path string. The switch has 29 numbered cases plus a
 * default. Each branch either calls an instance method on the service or calls a static dispatch
 * helper that takes the service as its first argument; the path, request and response go through
 * unchanged. Nothing here reads the request or writes the response.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

public final class StreamRequestRouter implements HttpServerRequestCallback {
    // Index of the handler this callback forwards requests to.
    public final int route;
    /**
     * Instance branches use this as the receiver and static helpers take it as an argument. If it
     * is null, the instance branches throw NullPointerException at the call.
     */
    public final TransferWebService service;
    /**
     * Forwarded unchanged as the first handler argument in every branch and never inspected here,
     * so null reaches the handler as given.
     */
    public final String path;
    /**
     * No argument is checked. All three fields are final, so an instance sends each request to the
     * same branch it was built with.
     */
    public StreamRequestRouter(final TransferWebService service, final String path, final int route) {
        this.route = route;
        this.service = service;
        this.path = path;
    }
    /**
     * Each case makes one call and returns immediately, so there is no fall-through and no second
     * handler runs.
     */
    @Override
    public final void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        // Indexes 0 to 28 each name a handler. 29 and every other value, negatives included, reach
        // handlePlayControlUpdate, so an out-of-range index is never rejected here.
        switch (this.route) {
            // Example: route 0 passes the service to the static helper dispatchHandleResumeRoute.
            // Route 28, the highest numbered case, calls handlePowerScheduleGet on the service.
            case 0: {
                TransferWebService.dispatchHandleResumeRoute(this.service, this.path, request, response);
                return;
            }
            case 1: {
                // In an instance call the service is the receiver, so a null service fails here,
                // unlike the static helper in case 0.
                this.service.handleVolumeUpRoute(this.path, request, response);
                return;
            }
            case 2: {
                this.service.handleSeekRoute(this.path, request, response);
                return;
            }
            case 3: {
                this.service.handlePptPageRoute(this.path, request, response);
                return;
            }
            case 4: {
                TransferWebService.dispatchHandlePptNextRoute(this.service, this.path, request, response);
                return;
            }
            case 5: {
                this.service.handleLoopOffRoute(this.path, request, response);
                return;
            }
            case 6: {
                this.service.handleDeviceInfoRoute(this.path, request, response);
                return;
            }
            case 7: {
                TransferWebService.dispatchHandleProtocolDirSelectRoute(this.service, this.path, request, response);
                return;
            }
            case 8: {
                this.service.handleDisplayWindowRoute(this.path, request, response);
                return;
            }
            case 9: {
                this.service.updatePowerSchedule(this.path, request, response);
                return;
            }
            case 10: {
                this.service.getPlayControlSettings(this.path, request, response);
                return;
            }
            case 11: {
                this.service.runPlayControlAction(this.path, request, response);
                return;
            }
            case 12: {
                this.service.getSmbSettings(this.path, request, response);
                return;
            }
            case 13: {
                TransferWebService.dispatchUploadMaskPicture(this.service, this.path, request, response);
                return;
            }
            case 14: {
                this.service.updatePlaylistPatch(this.path, request, response);
                return;
            }
            case 15: {
                TransferWebService.dispatchDeletePlaylistDelete(this.service, this.path, request, response);
                return;
            }
            case 16: {
                TransferWebService.dispatchReorderPlaylistsPut(this.service, this.path, request, response);
                return;
            }
            case 17: {
                this.service.getPlaylistItems(this.path, request, response);
                return;
            }
            case 18: {
                TransferWebService.dispatchHandleProtocolPlayerFileRoute(this.service, this.path, request, response);
                return;
            }
            case 19: {
                this.service.updatePlayItemPut(this.path, request, response);
                return;
            }
            case 20: {
                TransferWebService.dispatchReorderPlayItemsPut(this.service, this.path, request, response);
                return;
            }
            case 21: {
                this.service.apiMediaFilesList(this.path, request, response);
                return;
            }
            case 22: {
                this.service.syncContentSessionStatus(this.path, request, response);
                return;
            }
            case 23: {
                this.service.syncContentCommit(this.path, request, response);
                return;
            }
            case 24: {
                TransferWebService.dispatchProtocolFileThumb(this.service, this.path, request, response);
                return;
            }
            case 25: {
                this.service.mediaStreamRoute(this.path, request, response);
                return;
            }
            case 26: {
                TransferWebService.dispatchDeleteMediaFileAlias(this.service, this.path, request, response);
                return;
            }
            case 27: {
                this.service.handlePreviousRoute(this.path, request, response);
                return;
            }
            case 28: {
                this.service.handlePowerScheduleGet(this.path, request, response);
                return;
            }
            default: {
                // Every index without a case lands here, so a new handler needs its own case above
                // this branch, or its index would reach handlePlayControlUpdate.
                this.service.handlePlayControlUpdate(this.path, request, response);
                return;
            }
        }
    }
}
