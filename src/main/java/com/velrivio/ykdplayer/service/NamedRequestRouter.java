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

public final class NamedRequestRouter implements HttpServerRequestCallback {
    // Index of the handler this callback forwards requests to.
    public final int route;
    /**
     * Instance branches use this as the receiver and static helpers take it as their first
     * argument. A null value makes the instance branches throw NullPointerException at the call.
     */
    public final TransferWebService service;
    /**
     * The first argument of every handler call. It is never read or checked here, so null is
     * forwarded as is.
     */
    public final String path;
    /**
     * The index is the last argument and is stored without a range check. Because the fields are
     * final, one instance routes each request it gets to the same branch.
     */
    public NamedRequestRouter(final TransferWebService service, final String path, final int route) {
        this.route = route;
        this.service = service;
        this.path = path;
    }
    /**
     * Each branch makes one call and returns at once, so no request reaches two handlers and
     * nothing runs after the chosen one.
     */
    @Override
    public final void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        // Indexes 0 to 28 each name a handler. 29 and every other value, negatives included, reach
        // handlePowerScheduleUpdate, so an out-of-range index is never rejected here.
        switch (this.route) {
            // Example: route 0 calls handleMuteRoute with the path, request and response. Route
            // 28, the highest numbered case, calls signageOverviewGet.
            case 0: {
                this.service.handleMuteRoute(this.path, request, response);
                return;
            }
            case 1: {
                this.service.handleVolumeDownRoute(this.path, request, response);
                return;
            }
            case 2: {
                // In a static helper call the service is passed in rather than used as the
                // receiver, so a null service is not rejected on this line.
                TransferWebService.dispatchHandleSeekForwardRoute(this.service, this.path, request, response);
                return;
            }
            case 3: {
                this.service.handlePlaybackProgressRoute(this.path, request, response);
                return;
            }
            case 4: {
                this.service.handlePptPageIndexRoute(this.path, request, response);
                return;
            }
            case 5: {
                this.service.handleShuffleOnRoute(this.path, request, response);
                return;
            }
            case 6: {
                TransferWebService.dispatchHandleSetDeviceNameRoute(this.service, this.path, request, response);
                return;
            }
            case 7: {
                TransferWebService.dispatchHandleNetworkSettingsRoute(this.service, this.path, request, response);
                return;
            }
            case 8: {
                this.service.updateDisplayWindow(this.path, request, response);
                return;
            }
            case 9: {
                TransferWebService.dispatchGetSystemSettings(this.service, this.path, request, response);
                return;
            }
            case 10: {
                TransferWebService.dispatchUpdatePlayControlSettings(this.service, this.path, request, response);
                return;
            }
            case 11: {
                this.service.clearCache(this.path, request, response);
                return;
            }
            case 12: {
                this.service.getMaskPictureSettings(this.path, request, response);
                return;
            }
            case 13: {
                TransferWebService.dispatchListPlaylists(this.service, this.path, request, response);
                return;
            }
            case 14: {
                this.service.handlePlaySelectedRoute(this.path, request, response);
                return;
            }
            case 15: {
                TransferWebService.dispatchDeletePlaylistPost(this.service, this.path, request, response);
                return;
            }
            case 16: {
                this.service.reorderPlaylistsPost(this.path, request, response);
                return;
            }
            case 17: {
                TransferWebService.dispatchAddPlaylistItem(this.service, this.path, request, response);
                return;
            }
            case 18: {
                this.service.playPlayItem(this.path, request, response);
                return;
            }
            case 19: {
                this.service.deletePlayItemDelete(this.path, request, response);
                return;
            }
            case 20: {
                TransferWebService.dispatchReorderPlayItemsPost(this.service, this.path, request, response);
                return;
            }
            case 21: {
                TransferWebService.dispatchSyncContentSessionCreate(this.service, this.path, request, response);
                return;
            }
            case 22: {
                this.service.syncContentSessionCancel(this.path, request, response);
                return;
            }
            case 23: {
                this.service.syncContentCheck(this.path, request, response);
                return;
            }
            case 24: {
                this.service.mediaUploadRoute(this.path, request, response);
                return;
            }
            case 25: {
                TransferWebService.dispatchHandleNextRoute(this.service, this.path, request, response);
                return;
            }
            case 26: {
                this.service.mediaEnabledRoute(this.path, request, response);
                return;
            }
            case 27: {
                this.service.handlePauseRoute(this.path, request, response);
                return;
            }
            case 28: {
                this.service.signageOverviewGet(this.path, request, response);
                return;
            }
            default: {
                // Every index without a case lands here, so adding a handler means adding a case
                // above this branch, or its index would reach handlePowerScheduleUpdate.
                this.service.handlePowerScheduleUpdate(this.path, request, response);
                return;
            }
        }
    }
}
