/*
 * Captures a service, an HTTP response, a text and a JSON payload so a signage reply can be sent
 * later by whoever runs this Runnable. The kind is never passed in but follows from which
 * constructor was used, so both replies share one class.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import org.json.JSONObject;

public final class JsonReplyTask implements Runnable {
    public final int kind;
    public final TransferWebService service;
    public final String text;
    public final AsyncHttpServerResponse response;
    public final JSONObject payload;

    public JsonReplyTask(TransferWebService _service, AsyncHttpServerResponse _response, String _text, JSONObject _payload) {
        // Fixed here rather than taken as an argument, so the response-first form always means
        // sendSignageTestResult.
        this.kind = 0;
        this.service = _service;
        this.response = _response;
        this.text = _text;
        this.payload = _payload;
    }

    /**
     * Payload before response selects kind 1, which runs dispatchSignageConfigSave. Swapping
     * argument order changes which handler runs.
     */
    public JsonReplyTask(TransferWebService _service, JSONObject _payload, AsyncHttpServerResponse _response, String _text) {
        this.kind = 1;
        this.service = _service;
        this.payload = _payload;
        this.response = _response;
        this.text = _text;
    }

    @Override
    public final void run() {
        // kind is final and set only by the two constructors, so it is always 0 or 1 and the code
        // after the switch handles exactly kind 1.
        switch (kind) {
            case 0:
                service.sendSignageTestResult(response, text, payload);
                return;
        }

        // The static form receives the service explicitly as its first argument, along with the
        // same captured payload, response and text.
        TransferWebService.dispatchSignageConfigSave(service, payload, response, text);
    }
}
