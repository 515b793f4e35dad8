/*
 * Acts as the multipart part callback for two uploads, chosen by which constructor ran. The form
 * that takes a TransferWebService first sets kind 1 and forwards parts to that service's
 * onStandbyImagePart. The other form sets kind 0 and calls the static onMaskPicturePart.
 */
package com.velrivio.ykdplayer.service;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;

import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class UploadPartHandler implements MultipartFormDataBody.MultipartCallback {
    // Selects which upload handler receives the parts; set by the chosen constructor.
    public final int kind;
    /**
     * Holds the service for kind 1 and an AtomicBoolean for kind 0, and the switch casts it to
     * match.
     */
    public final Object target;
    public final AtomicBoolean flag;
    public final AtomicReference reference;
    public final MultipartFormDataBody body;
    /**
     * Holds a FileChannel array for kind 1 and a single FileChannel for kind 0.
     */
    public final Object files;
    public UploadPartHandler(final TransferWebService target, final AtomicBoolean flag, final AtomicReference reference, final MultipartFormDataBody body, final FileChannel[] files) {
        this.kind = 1;
        this.target = target;
        this.flag = flag;
        this.reference = reference;
        this.body = body;
        this.files = files;
    }
    public UploadPartHandler(final AtomicBoolean flag, final MultipartFormDataBody body, final FileChannel files, final AtomicBoolean target, final AtomicReference reference) {
        this.kind = 0;
        this.flag = flag;
        this.body = body;
        this.files = files;
        this.target = target;
        this.reference = reference;
    }
    
    @Override
    public final void onPart(final Part part) {
        // Only the two constructors set kind, to 0 or 1, and it is final, so the default branch
        // always means the service constructor was used.
        switch (this.kind) {
            case 0: {
                TransferWebService.onMaskPicturePart(this.flag, this.body, (FileChannel)this.files, (AtomicBoolean)this.target, this.reference, part);
                return;
            }
            default: {
                ((TransferWebService)this.target).onStandbyImagePart(this.flag, this.reference, this.body, (FileChannel[])this.files, part);
                return;
            }
        }
    }
}
