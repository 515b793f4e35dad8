/*
 * Adapts one captured target to four callback interfaces, with each method casting the target to
 * the type that method needs. A finished connection completes a SimpleFuture, an incoming data
 * chunk is written through a FileChannel array by the standby-image writer, and an HTTP request
 * goes to a TransferWebService route chosen by kind. An instance works only in the role its target
 * fits; calling any other method throws ClassCastException.
 */
package com.velrivio.ykdplayer.service;

import app.signage.RemoteCommandHandler;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.nio.channels.FileChannel;

/**
 * One class standing in for many single-method callbacks. The single captured target is cast
 * according to the interface being called. Only onRequest looks at kind. As a
 * RemoteCommandHandler.CommandHost (kind 8) the target is the TimeSyncManager.
 */
public final class ServiceListener implements
        HttpServerRequestCallback,
        RemoteCommandHandler.CommandHost,
        ConnectCallback,
        DataCallback {
    // Selects which target this instance forwards to.
    public final int kind;

    /**
     * Typed as Object, so its real type alone decides which of the callback methods may be called.
     */
    public final Object target;

    public ServiceListener(Object _target, int _kind) {
        this.kind = _kind;
        this.target = _target;
    }

    /**
     * Passes the exception and the socket on to the future in a single call; kind is not
     * consulted.
     */
    @Override
    public void onConnectCompleted(Exception _exception, AsyncSocket _socket) {
        ((SimpleFuture) this.target).setComplete(_exception, _socket);
    }

    @Override
    public void onDataAvailable(DataEmitter _emitter, ByteBufferList _list) {
        // Every chunk goes to the static standby-image writer with the captured channel array;
        // kind is ignored.
        TransferWebService.dispatchWriteStandbyImageChunk(
                (FileChannel[]) this.target,
                _emitter,
                _list);
    }

    @Override
    public void onRequest(AsyncHttpServerRequest _request, AsyncHttpServerResponse _response) {
        // Kinds 0 to 3 each pick a route, and kind 2 and any unlisted value both end at
        // sendResources, so kind 5 or -1 serves resources too.
        switch (this.kind) {
            case 3: {
                ((TransferWebService) this.target).handleWebRtcOfferRequest(_request, _response);
                return;
            }
            case 2: {
                ((TransferWebService) this.target).sendResources(_request, _response);
                return;
            }
            case 1: {
                // Static dispatcher form, which receives the service as its first argument.
                TransferWebService.dispatchHandleLoginRoute(
                        (TransferWebService) this.target,
                        _request,
                        _response);
                return;
            }
            case 0: {
                ((TransferWebService) this.target).handleIrkeyUpload(_request, _response);
                return;
            }
            default: {
                ((TransferWebService) this.target).sendResources(_request, _response);
            }
        }
    }
}
