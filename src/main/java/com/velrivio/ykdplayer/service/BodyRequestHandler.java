/*
 * Serves two async-server callbacks from one object. As a request callback it maps a fixed integer
 * index to one handler on TransferWebService. As a data callback it hands each incoming body chunk
 * to readFileNameField. Both roles read the same ref field, so the kind of object given to the
 * constructor decides which role works: onRequest casts ref to String for every index, while
 * onDataAvailable casts it to AtomicReference. The service and index are final and set only in the
 * constructor, so one instance sends each request it receives to the same handler.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.util.concurrent.atomic.AtomicReference;

public final class BodyRequestHandler implements HttpServerRequestCallback, DataCallback {
    // Index of the handler this callback forwards requests to.
    public final int route;
    /**
     * Instance branches call their handler on this object, and the static dispatch helpers take it
     * as their first argument. A null service makes the instance branches throw
     * NullPointerException at the call.
     */
    public final TransferWebService service;
    // Route path for request callbacks, or the chunk target for data callbacks.
    public final Object ref;
    /**
     * The index comes last in the argument list but is stored first. None of the three values is
     * checked, so any int is accepted here and is only sorted out by the switch in onRequest.
     */
    public BodyRequestHandler(final TransferWebService service, final Object ref, final int route) {
        this.route = route;
        this.service = service;
        this.ref = ref;
    }

    /**
     * Ignores route: every chunk goes to readFileNameField with the same
     * AtomicReference, whatever index was given.
     */
    @Override
    public void onDataAvailable(final DataEmitter emitter, final ByteBufferList list) {
        // The cast succeeds only when ref was built as an AtomicReference. A String ref makes the
        // first chunk throw ClassCastException.
        this.service.readFileNameField((AtomicReference)this.ref, emitter, list);
    }

    /**
     * Each branch makes exactly one call and returns, so no index reaches two handlers, and
     * nothing here writes the response. Every branch casts ref to String before calling, so an
     * AtomicReference ref fails with ClassCastException before any handler runs.
     */
    @Override
    public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        // Only indexes 0 to 27 are matched here, one fewer than in the other path routers. 28 and
        // every other value, negatives included, reach dispatchHandlePlayerActionQuery.
        switch (this.route) {
            case 0: {
                // Example: an instance built with route 0 sends each request to
                // handleOtaStatusGet, passing the stored string, the request and the response in
                // that order.
                this.service.handleOtaStatusGet((String)this.ref, request, response);
                return;
            }
            case 1: {
                this.service.handleStandbyRequest((String)this.ref, request, response);
                return;
            }
            case 2: {
                // In a static helper call the service is an argument, not the receiver, so a null
                // service is not rejected at this line.
                TransferWebService.dispatchHandleReleaseStorage(this.service, (String)this.ref, request, response);
                return;
            }
            case 3: {
                this.service.handleSignageServerSave((String)this.ref, request, response);
                return;
            }
            case 4: {
                TransferWebService.dispatchHandleNetworkUpdate(this.service, (String)this.ref, request, response);
                return;
            }
            case 5: {
                TransferWebService.dispatchHandleAudioGet(this.service, (String)this.ref, request, response);
                return;
            }
            case 6: {
                this.service.fileRefreshAlias((String)this.ref, request, response);
                return;
            }
            case 7: {
                this.service.startupGet((String)this.ref, request, response);
                return;
            }
            case 8: {
                this.service.standbyImageUpload((String)this.ref, request, response);
                return;
            }
            case 9: {
                TransferWebService.dispatchDirAdd(this.service, (String)this.ref, request, response);
                return;
            }
            case 10: {
                this.service.syncModeToggle((String)this.ref, request, response);
                return;
            }
            case 11: {
                this.service.displayWindowGet((String)this.ref, request, response);
                return;
            }
            case 12: {
                TransferWebService.dispatchMaskPictureUpload(this.service, (String)this.ref, request, response);
                return;
            }
            case 13: {
                TransferWebService.dispatchMaskEnabled(this.service, (String)this.ref, request, response);
                return;
            }
            case 14: {
                this.service.lcdOnAction((String)this.ref, request, response);
                return;
            }
            case 15: {
                TransferWebService.dispatchSerialOffGet(this.service, (String)this.ref, request, response);
                return;
            }
            case 16: {
                this.service.serialOnSet((String)this.ref, request, response);
                return;
            }
            case 17: {
                this.service.serialBaudSet((String)this.ref, request, response);
                return;
            }
            case 18: {
                TransferWebService.dispatchRebootDeviceEvent(this.service, (String)this.ref, request, response);
                return;
            }
            case 19: {
                this.service.deviceInfoGet((String)this.ref, request, response);
                return;
            }
            case 20: {
                this.service.dirReorder((String)this.ref, request, response);
                return;
            }
            case 21: {
                this.service.wifiGet((String)this.ref, request, response);
                return;
            }
            case 22: {
                TransferWebService.dispatchWifiConnect(this.service, (String)this.ref, request, response);
                return;
            }
            case 23: {
                this.service.displayStatusGet((String)this.ref, request, response);
                return;
            }
            case 24: {
                TransferWebService.dispatchColorSpaceSet(this.service, (String)this.ref, request, response);
                return;
            }
            case 25: {
                TransferWebService.dispatchAudioReapply(this.service, (String)this.ref, request, response);
                return;
            }
            case 26: {
                TransferWebService.dispatchCurrentMediaProgressGet(this.service, (String)this.ref, request, response);
                return;
            }
            case 27: {
                this.service.itemAdd((String)this.ref, request, response);
                return;
            }
            default: {
                // Any index without its own case lands here rather than failing, so a newly added
                // handler needs a case above this branch.
                TransferWebService.dispatchHandlePlayerActionQuery(this.service, (String)this.ref, request, response);
                return;
            }
        }
    }
}
