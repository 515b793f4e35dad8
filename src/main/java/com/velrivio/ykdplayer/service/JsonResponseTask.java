package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import org.json.JSONObject;

/**
 * Captures everything a deferred JSON reply needs. Kind 0 forwards a signage reply. Any other kind
 * runs dispatchSendOtaSuccess with the same arguments.
 */
public final class JsonResponseTask implements Runnable {
    public final int kind;
    public final TransferWebService service;
    public final AsyncHttpServerResponse response;
    public final String name;
    public final JSONObject payload;

    public JsonResponseTask(TransferWebService _service, AsyncHttpServerResponse _response, String _name, JSONObject _payload, int _kind) {
        this.kind = _kind;
        this.service = _service;
        this.response = _response;
        this.name = _name;
        this.payload = _payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                service.signageServerUnreachable(response, name, payload);
                return;
        }

        TransferWebService.dispatchSendOtaSuccess(service, response, name, payload);
    }
}
