/*
 * Routes an HTTP request to a handler on TransferWebService, chosen by an index fixed at
 * construction, and passes the stored path string, the request and the response through unchanged.
 * The switch has 29 numbered cases plus a default. Each branch either calls an instance method on
 * the service or calls a static dispatch helper that takes the service as its first argument.
 * Nothing here reads the request or writes the response.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

public final class ListRequestRouter implements HttpServerRequestCallback {
    // Index of the handler this callback forwards requests to.
    public final int route;
    /**
     * Instance branches use this as the receiver and static helpers take it as an argument. If it
     * is null, instance branches throw NullPointerException at the call, while static branches
     * pass it on.
     */
    public final TransferWebService service;
    /**
     * Given unchanged as the first handler argument in every branch and never inspected here, so
     * null or any other value is passed on as is.
     */
    public final String path;
    /**
     * The index is the last constructor argument. All three fields are final and set only here, so
     * an instance sends each request to the same branch.
     */
    public ListRequestRouter(final TransferWebService service, final String path, final int route) {
        this.route = route;
        this.service = service;
        this.path = path;
    }
    /**
     * Each case makes one call and returns immediately, so there is no fall-through and nothing
     * runs after the handler.
     */
    @Override
    public final void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        // Indexes 0 to 28 each name a handler. 29 and every other value, negatives included, reach
        // dispatchHandlePlayControlGet, so an out-of-range index is never rejected here.
        switch (this.route) {
            // Example: route 0 calls handlePlayerStateRoute with the path, request and response.
            // Route 28, the highest numbered case, calls handleAudioModeUpdate.
            case 0: {
                this.service.handlePlayerStateRoute(this.path, request, response);
                return;
            }
            case 1: {
                // In a static helper call the service is an argument, not the receiver, so this
                // line does not dereference it.
                TransferWebService.dispatchHandleUnmuteRoute(this.service, this.path, request, response);
                return;
            }
            case 2: {
                this.service.handleVolumeSetRoute(this.path, request, response);
                return;
            }
            case 3: {
                TransferWebService.dispatchHandleSeekBackwardRoute(this.service, this.path, request, response);
                return;
            }
            case 4: {
                this.service.handlePptPreviousRoute(this.path, request, response);
                return;
            }
            case 5: {
                TransferWebService.dispatchHandleLoopOnRoute(this.service, this.path, request, response);
                return;
            }
            case 6: {
                this.service.handleShuffleOffRoute(this.path, request, response);
                return;
            }
            case 7: {
                TransferWebService.dispatchHandleRebootDeviceRoute(this.service, this.path, request, response);
                return;
            }
            case 8: {
                this.service.handleSetNetworkSettingsRoute(this.path, request, response);
                return;
            }
            case 9: {
                this.service.getPowerSchedule(this.path, request, response);
                return;
            }
            case 10: {
                this.service.updateSystemSettings(this.path, request, response);
                return;
            }
            case 11: {
                this.service.handleProtocolFileSelectRoute(this.path, request, response);
                return;
            }
            case 12: {
                this.service.updateSmbSettings(this.path, request, response);
                return;
            }
            case 13: {
                this.service.updateMaskPictureSettings(this.path, request, response);
                return;
            }
            case 14: {
                this.service.createPlaylist(this.path, request, response);
                return;
            }
            case 15: {
                TransferWebService.dispatchUpdatePlaylistPut(this.service, this.path, request, response);
                return;
            }
            case 16: {
                this.service.duplicatePlaylist(this.path, request, response);
                return;
            }
            case 17: {
                TransferWebService.dispatchSelectPlaylist(this.service, this.path, request, response);
                return;
            }
            case 18: {
                this.service.selectPlayItem(this.path, request, response);
                return;
            }
            case 19: {
                TransferWebService.dispatchUpdatePlayItemPatch(this.service, this.path, request, response);
                return;
            }
            case 20: {
                TransferWebService.dispatchDeletePlayItemPost(this.service, this.path, request, response);
                return;
            }
            case 21: {
                this.service.listMediaDirs(this.path, request, response);
                return;
            }
            case 22: {
                this.service.handleStopRoute(this.path, request, response);
                return;
            }
            case 23: {
                TransferWebService.dispatchSyncContentChunk(this.service, this.path, request, response);
                return;
            }
            case 24: {
                TransferWebService.dispatchProtocolDirFiles(this.service, this.path, request, response);
                return;
            }
            case 25: {
                // Index 25 is bound to methodNotAllowed, which gets the same three arguments as
                // any other branch.
                this.service.methodNotAllowed(this.path, request, response);
                return;
            }
            case 26: {
                this.service.deleteMediaFileRoute(this.path, request, response);
                return;
            }
            case 27: {
                this.service.renameMediaFileRoute(this.path, request, response);
                return;
            }
            case 28: {
                this.service.handleAudioModeUpdate(this.path, request, response);
                return;
            }
            default: {
                // Any index without a case also ends up here, so a newly added handler needs its
                // own case, or its index would reach this helper.
                TransferWebService.dispatchHandlePlayControlGet(this.service, this.path, request, response);
                return;
            }
        }
    }
}
