/*
 * Finishes a two-step capture: after PixelCopy fills the UI bitmap, it paints that bitmap over the
 * target bitmap and reports the copy result.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.PixelCopy;


import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class ScreenshotCopyListener2 implements PixelCopy.OnPixelCopyFinishedListener {
    public final Function1 onDone;
    public final Bitmap bitmap;
    public final Bitmap uiBitmap;

    public ScreenshotCopyListener2(Bitmap bitmap, Bitmap uiBitmap, Function1 onDone) {
        this.bitmap = bitmap;
        this.uiBitmap = uiBitmap;
        this.onDone = onDone;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        Bitmap bmp = this.bitmap;
        Intrinsics.checkNotNullParameter(bmp, "$bmp");
        Bitmap ui = this.uiBitmap;
        Intrinsics.checkNotNullParameter(ui, "$ui");
        Function1 done = this.onDone;
        Intrinsics.checkNotNullParameter(done, "$done");
        // Only on SUCCESS (0) is the UI layer stretched over the whole target; a null source Rect
        // means the full UI bitmap.
        if (copyResult == 0) {
            new Canvas(bmp).drawBitmap(ui, (Rect) null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), (Paint) null);
        }
        // The UI bitmap is recycled on every result, so it must not be used after this callback.
        ui.recycle();
        done.invoke(copyResult);
    }
}
