package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;

import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards every multipart part to dispatchOnMediaUploadPart, always with the same captured arrays,
 * flag and error holder.
 */
public final class UploadPartForwarder implements MultipartFormDataBody.MultipartCallback {
    public final TransferWebService service;
    public final String[] names;
    public final MultipartFormDataBody body;
    public final FileChannel[] channels;
    public final AtomicBoolean done;
    public final AtomicReference error;
    public final String[] paths;
    /**
     * The arrays are stored as given, not copied, so changes made through either reference are
     * seen by both holders.
     */
    public UploadPartForwarder(final TransferWebService service, final String[] names, final MultipartFormDataBody body, final FileChannel[] channels, final AtomicBoolean done, final AtomicReference error, final String[] paths) {
        this.service = service;
        this.names = names;
        this.body = body;
        this.channels = channels;
        this.done = done;
        this.error = error;
        this.paths = paths;
    }
    @Override
    public final void onPart(final Part part) {
        TransferWebService.dispatchOnMediaUploadPart(this.service, this.names, this.body, this.channels, this.done, this.error, this.paths, part);
    }
}
