/*
 * Receives the result of a PixelCopy into bitmap. On result 0 (success) it passes the request id,
 * bitmap, owner and callback to a HelpQrTask on a new thread named nvf-shot. Any other code
 * recycles the bitmap and reports failed through done, with a screenshot_error: pixelcopy_<code>
 * message.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ScreenshotCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;
    public final Function2 done;
    public final VideoOverlay owner;
    public final int requestId;

    public ScreenshotCopyListener(int requestId, Bitmap bitmap, VideoOverlay videoOverlay, ResultCallback2 screenshotCallback) {
        this.bitmap = bitmap;
        this.done = screenshotCallback;
        this.owner = videoOverlay;
        this.requestId = requestId;
    }

    @Override
    public final void onPixelCopyFinished(int i) {
        Bitmap bitmap = this.bitmap;
        Intrinsics.checkNotNullParameter(bitmap, "$bmp");
        Function2 done = this.done;
        Intrinsics.checkNotNullParameter(done, "$done");
        VideoOverlay videoOverlay = this.owner;
        Intrinsics.checkNotNullParameter(videoOverlay, "this$0");
        if (i == 0) {
            new Thread(new HelpQrTask(this.requestId, bitmap, videoOverlay, (ResultCallback2) done), "nvf-shot").start();
        } else {
            // Only this failure path recycles here; on success the bitmap is passed on to the
            // task.
            bitmap.recycle();
            done.invoke("failed", "screenshot_error: pixelcopy_".concat(String.valueOf(i)));
        }
    }
}
