/*
 * Lets the multipart body report parts to TransferWebService without the service itself
 * implementing the callback. The holders are stored by reference, so the service and each part
 * call work on the same objects.
 */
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
    public final String[] fileNameHolder;
    public final MultipartFormDataBody body;
    public final FileChannel[] channels;
    public final AtomicBoolean writeFailed;
    public final AtomicReference errorMessage;
    public final String[] targetPath;
    /**
     * Arguments are stored as given with no null checks, so a null service is passed on to the
     * helper rather than failing here.
     */
    public UploadPartForwarder(final TransferWebService service, final String[] fileNameHolder, final MultipartFormDataBody body, final FileChannel[] channels, final AtomicBoolean writeFailed, final AtomicReference errorMessage, final String[] targetPath) {
        this.service = service;
        this.fileNameHolder = fileNameHolder;
        this.body = body;
        this.channels = channels;
        this.writeFailed = writeFailed;
        this.errorMessage = errorMessage;
        this.targetPath = targetPath;
    }
    @Override
    public final void onPart(final Part part) {
        // The arguments keep the constructor's order, with the part appended last.
        TransferWebService.dispatchOnMediaUploadPart(this.service, this.fileNameHolder, this.body, this.channels, this.writeFailed, this.errorMessage, this.targetPath, part);
    }
}
