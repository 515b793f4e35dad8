/*
 * Carries the state captured for one multipart upload and forwards it to TransferWebService. As a
 * per-part callback, onPart goes to onProtocolFileUploadPart; as an end-of-body callback,
 * onCompleted goes to onSyncContentUploadEnd. The two constructors fill the same Object fields
 * with different types, so an instance works only in the role its constructor matches. Calling the
 * other method casts a field to the wrong type and throws ClassCastException.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class UploadCompletionHandler implements MultipartFormDataBody.MultipartCallback, CompletedCallback {
    public final TransferWebService service;
    public final AtomicBoolean done;
    public final Object names;
    public final Object body;
    /**
     * Stored without copying, so this instance and the service share one array.
     */
    public final FileChannel[] channels;
    public final Object streams;
    public final AtomicReference error;
    public final Object files;
    public final Object response;
    // Used as a part callback.
    public UploadCompletionHandler(final TransferWebService service, final AtomicBoolean done, final String[] names, final MultipartFormDataBody body, final FileChannel[] channels, final AtomicBoolean streams, final AtomicReference error, final String[] files, final String[] response) {
        this.service = service;
        this.done = done;
        this.names = names;
        this.body = body;
        this.channels = channels;
        this.streams = streams;
        this.error = error;
        this.files = files;
        this.response = response;
    }
    // Used as a completion callback.
    public UploadCompletionHandler(final TransferWebService service, final FileChannel[] channels, final FileOutputStream[] streams, final AtomicReference error, final AtomicBoolean done, final AsyncHttpServerRequest names, final File[] files, final AsyncHttpServerResponse response, final String body) {
        // In this role, names, files, response and body hold a request, a File array, the response
        // and a String, matching the casts in onCompleted.
        this.service = service;
        this.channels = channels;
        this.streams = streams;
        this.error = error;
        this.done = done;
        this.names = names;
        this.files = files;
        this.response = response;
        this.body = body;
    }
    
    @Override
    public void onCompleted(final Exception ex) {
        // The exception from the body is handed on as the last argument, and this method adds no
        // handling of its own.
        this.service.onSyncContentUploadEnd(this.channels, (FileOutputStream[])this.streams, this.error, this.done, (AsyncHttpServerRequest)this.names, (File[])this.files, (AsyncHttpServerResponse)this.response, (String)this.body, ex);
    }
    
    @Override
    public void onPart(final Part part) {
        // Each part is forwarded with the same captured holders, and nothing here filters or skips
        // parts.
        this.service.onProtocolFileUploadPart(this.done, (String[])this.names, (MultipartFormDataBody)this.body, this.channels, (AtomicBoolean)this.streams, this.error, (String[])this.files, (String[])this.response, part);
    }
}
