/*
 * Adapts TransferWebService route handlers, and an upload chunk writer, to AndroidAsync's request
 * and data callback interfaces through two untyped captured objects. For HTTP routes first is the
 * TransferWebService, second is a String handed unchanged to the handler, and kind picks the
 * handler. For incoming data first is a FileChannel array and second an AtomicReference, both
 * passed to writeSyncContentChunk. Which interface a caller uses must match the objects captured,
 * because every method casts them without checking and a mismatch throws ClassCastException.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance serves either as a route callback or as a data callback; its fields decide which
 * role is valid.
 */
public final class ServiceCallback implements HttpServerRequestCallback, DataCallback {
    // Selects which target this instance forwards to.
    public final int kind;
    /**
     * Cast to TransferWebService in onRequest and to FileChannel[] in onDataAvailable, on every
     * call.
     */
    public final Object first;
    /**
     * Cast to String in onRequest and to AtomicReference in onDataAvailable; a null String passes
     * the cast and reaches the handler as null.
     */
    public final Object second;

    /**
     * Stores the arguments as given with no type check, so a wrong pairing only fails once a
     * callback fires.
     */
    public ServiceCallback(Object _first, Object _second, int _kind) {
        this.kind = _kind;
        this.first = _first;
        this.second = _second;
    }

    @Override
    public void onDataAvailable(DataEmitter _emitter, ByteBufferList _list) {
        // kind is ignored here, and every chunk delivered to this instance is written through the
        // same captured array and reference.
        TransferWebService.writeSyncContentChunk((FileChannel[]) this.first, (AtomicReference) this.second, _emitter, _list);
    }

    @Override
    public void onRequest(AsyncHttpServerRequest _request, AsyncHttpServerResponse _response) {
        // Kinds 0 through 27 each map to one TransferWebService handler, with second passed on as
        // the String argument. Any other kind goes to dispatchHandleRebootRequest.
        switch (this.kind) {
            // Each case returns at once, so no case falls through and the descending order of the
            // labels has no effect.
            case 27: {
                ((TransferWebService) this.first).itemDelete((String) this.second, _request, _response);
                return;
            }
            case 26: {
                // The dispatch* handlers are static and take the service as an explicit first
                // argument; the others are instance calls on it, and both forms get the same
                // String, request and response.
                TransferWebService.dispatchFileRefresh((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            case 25: {
                ((TransferWebService) this.first).analogGainSet((String) this.second, _request, _response);
                return;
            }
            case 24: {
                TransferWebService.dispatchAudioOutputModeSet((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            case 23: {
                TransferWebService.dispatchDirConfig((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            case 22: {
                TransferWebService.dispatchRotationSet((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            case 21: {
                ((TransferWebService) this.first).wifiScan((String) this.second, _request, _response);
                return;
            }
            case 20: {
                ((TransferWebService) this.first).networkSaveEthernet((String) this.second, _request, _response);
                return;
            }
            case 19: {
                ((TransferWebService) this.first).deviceNameSet((String) this.second, _request, _response);
                return;
            }
            case 18: {
                ((TransferWebService) this.first).powerScheduleSet((String) this.second, _request, _response);
                return;
            }
            case 17: {
                ((TransferWebService) this.first).clearCacheEvent((String) this.second, _request, _response);
                return;
            }
            case 16: {
                ((TransferWebService) this.first).serialOffSet((String) this.second, _request, _response);
                return;
            }
            case 15: {
                ((TransferWebService) this.first).serialPortGet((String) this.second, _request, _response);
                return;
            }
            case 14: {
                ((TransferWebService) this.first).serialOnGet((String) this.second, _request, _response);
                return;
            }
            case 13: {
                ((TransferWebService) this.first).standbyAction((String) this.second, _request, _response);
                return;
            }
            case 12: {
                TransferWebService.dispatchDirDelete((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            case 11: {
                ((TransferWebService) this.first).videoScale((String) this.second, _request, _response);
                return;
            }
            case 10: {
                TransferWebService.dispatchSmbUpdate((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            case 9: {
                ((TransferWebService) this.first).syncModeOff((String) this.second, _request, _response);
                return;
            }
            case 8: {
                ((TransferWebService) this.first).standbyImageFile((String) this.second, _request, _response);
                return;
            }
            case 7: {
                ((TransferWebService) this.first).standbyImageGet((String) this.second, _request, _response);
                return;
            }
            case 6: {
                ((TransferWebService) this.first).fileDownload((String) this.second, _request, _response);
                return;
            }
            case 5: {
                TransferWebService.dispatchItemReorder((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            case 4: {
                TransferWebService.dispatchHandleDisplayUpdate((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            case 3: {
                ((TransferWebService) this.first).handleNetworkGet((String) this.second, _request, _response);
                return;
            }
            case 2: {
                ((TransferWebService) this.first).handleSignageConfigSave((String) this.second, _request, _response);
                return;
            }
            case 1: {
                ((TransferWebService) this.first).signageConfigGet((String) this.second, _request, _response);
                return;
            }
            case 0: {
                // Kind 0 is the reboot route, reached only by an exact match.
                TransferWebService.dispatchHandleRebootRequest((TransferWebService) this.first, (String) this.second, _request, _response);
                return;
            }
            // Catches kind 28 and above and every negative kind, so kind 30 or -1 both run
            // handleSelectPlayItemQuery.
            default: {
                ((TransferWebService) this.first).handleSelectPlayItemQuery((String) this.second, _request, _response);
            }
        }
    }
}
