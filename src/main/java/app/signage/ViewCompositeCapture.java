/*
 * Renders the current activity window into a full-size ARGB bitmap and saves it as a PNG at the
 * given path, syncing the file before returning.
 */
package app.signage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The screenshot fallback: draws the activity's window (its decor view) into a bitmap and writes
 * it as a PNG. SurfaceView and protected content are not part of the view drawing and come out
 * blank. Must run on the main thread.
 */
public final class ViewCompositeCapture {
    private ViewCompositeCapture() {
    }

    public static void capture(Activity activity, File target) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth();
        int height = root.getHeight();
        // A view that has not been laid out yet reports a size of 0 by 0.
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("player window has no size yet");
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(target)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("PNG encoding failed");
                }
                out.flush();
                // sync forces the PNG to storage before capture returns, so a reader of target
                // after the call sees the complete file.
                out.getFD().sync();
            }
        } finally {
            // Recycle runs on every path because an ARGB_8888 bitmap takes 4 bytes per pixel; for
            // example, 1920×1080 is about 8.3 MB.
            bitmap.recycle();
        }
    }
}
