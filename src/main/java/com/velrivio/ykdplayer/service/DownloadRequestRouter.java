/*
 * Routes an HTTP request to a handler on TransferWebService, chosen by an integer index fixed at
 * construction, and passes along a path string stored with it. The switch has 29 numbered cases
 * plus a default. Each branch either calls an instance method on the service or calls a static
 * dispatch helper that takes the service as its first argument; both kinds get the path, request
 * and response unchanged. Nothing here reads the request or writes the response.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

public final class DownloadRequestRouter implements HttpServerRequestCallback {
    // Index of the handler this callback forwards requests to.
    public final int route;
    /**
     * Instance branches use this as the receiver and static helpers take it as the first argument.
     * If it is null, the instance branches throw NullPointerException at the call.
     */
    public final TransferWebService service;
    /**
     * Passed unchanged as the first handler argument in every branch and never inspected here, so
     * null or any other value reaches the handler as given.
     */
    public final String path;
    /**
     * Stores its three arguments with no checks. Because all fields are final, one instance routes
     * each request to the same branch for its whole life.
     */
    public DownloadRequestRouter(final TransferWebService service, final String path, final int route) {
        this.route = route;
        this.service = service;
        this.path = path;
    }
    /**
     * Each branch makes exactly one call and then returns at once, so there is no fall-through and
     * no request reaches two handlers.
     */
    @Override
    public final void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        // Indexes 0 to 28 each name a handler. 29 and every other value, negatives included, reach
        // handleDeviceControlQuery, so an out-of-range index is never rejected here.
        switch (this.route) {
            case 0: {
                // Example: route 0 calls handleOtaConfirm with the stored path. Route 28, the
                // highest numbered case, calls handleSelectPlaylistQuery instead.
                this.service.handleOtaConfirm(this.path, request, response);
                return;
            }
            case 1: {
                // In a static helper call the service is passed in rather than used as the
                // receiver, so a null service is not rejected on this line.
                TransferWebService.dispatchHandlePowerOnRequest(this.service, this.path, request, response);
                return;
            }
            case 2: {
                this.service.handlePasswordChange(this.path, request, response);
                return;
            }
            case 3: {
                this.service.handleDeviceNameUpdate(this.path, request, response);
                return;
            }
            case 4: {
                this.service.handleDisplayGet(this.path, request, response);
                return;
            }
            case 5: {
                TransferWebService.dispatchDirListGet(this.service, this.path, request, response);
                return;
            }
            case 6: {
                this.service.uploadProgress(this.path, request, response);
                return;
            }
            case 7: {
                TransferWebService.dispatchStartupSet(this.service, this.path, request, response);
                return;
            }
            case 8: {
                this.service.standbyImageDelete(this.path, request, response);
                return;
            }
            case 9: {
                this.service.syncModeOn(this.path, request, response);
                return;
            }
            case 10: {
                this.service.smbGet(this.path, request, response);
                return;
            }
            case 11: {
                TransferWebService.dispatchDisplayWindowSave(this.service, this.path, request, response);
                return;
            }
            case 12: {
                TransferWebService.dispatchMaskDelete(this.service, this.path, request, response);
                return;
            }
            case 13: {
                this.service.powerOnAction(this.path, request, response);
                return;
            }
            case 14: {
                this.service.lcdOffRoute(this.path, request, response);
                return;
            }
            case 15: {
                this.service.serialBaudGet(this.path, request, response);
                return;
            }
            case 16: {
                this.service.dirOrderGet(this.path, request, response);
                return;
            }
            case 17: {
                this.service.serialPortSet(this.path, request, response);
                return;
            }
            case 18: {
                this.service.powerScheduleGet(this.path, request, response);
                return;
            }
            case 19: {
                this.service.deviceNameGet(this.path, request, response);
                return;
            }
            case 20: {
                this.service.networkGet(this.path, request, response);
                return;
            }
            case 21: {
                TransferWebService.dispatchNetworkSaveWifi(this.service, this.path, request, response);
                return;
            }
            case 22: {
                TransferWebService.dispatchRotationGet(this.service, this.path, request, response);
                return;
            }
            case 23: {
                this.service.resolutionSet(this.path, request, response);
                return;
            }
            case 24: {
                this.service.audioStatusGet(this.path, request, response);
                return;
            }
            case 25: {
                TransferWebService.dispatchAnalogGainGet(this.service, this.path, request, response);
                return;
            }
            case 26: {
                TransferWebService.dispatchVolumeGet(this.service, this.path, request, response);
                return;
            }
            case 27: {
                this.service.itemConfig(this.path, request, response);
                return;
            }
            case 28: {
                this.service.handleSelectPlaylistQuery(this.path, request, response);
                return;
            }
            default: {
                // Every index without a case lands here, so a new handler needs its own case above
                // this branch, or its index would quietly reach this method.
                this.service.handleDeviceControlQuery(this.path, request, response);
                return;
            }
        }
    }
}
