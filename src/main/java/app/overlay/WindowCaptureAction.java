/*
 * Receives a copy result code for bitmap and, when it is 0 and pipActive is set, decides whether
 * the window's UI must be drawn on top before onDone gets a code. Each path ends in a single
 * onDone call, made directly or through ScreenshotCopyListener2.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.Window;

import kotlin.Unit;

import kotlin.jvm.internal.Lambda;
import no.noviera.player.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class WindowCaptureAction extends Lambda implements Function1 {
    public final MainActivity activity;
    public final boolean pipActive;
    public final Bitmap bitmap;
    public final Function1 onDone;

    public WindowCaptureAction(boolean z, MainActivity mainActivity, Function1 onDone, Bitmap bitmap) {
        // Arity 1 matches Function1.
        super(1);
        this.pipActive = z;
        this.activity = mainActivity;
        this.onDone = onDone;
        this.bitmap = bitmap;
    }

    @Override
    public final Object invoke(Object obj) {
        int intValue = ((Number) obj).intValue();
        Function1 onDone = this.onDone;
        // A failed copy, or pipActive false, forwards the code unchanged.
        if (intValue == 0 && this.pipActive) {
            MainActivity activity = this.activity;
            // Nothing is drawn above the video, so the plain copy is final.
            if (activity.dp == null && activity.activeOverlay == null) {
                ChannelOverlay channelOverlay = activity.channels;
                if (channelOverlay == null) {
                    // Reading channels before it is initialized throws instead of capturing.
                    Intrinsics.throwUninitializedPropertyAccessException("channels");
                    throw null;
                }
                if (channelOverlay.screenView == null && activity.getPanel().overlayView == null) {
                    onDone.invoke(intValue);
                    return Unit.INSTANCE;
                }
            }
            // Decor sizes are raised to at least 1 because createBitmap rejects zero dimensions.
            int width = activity.getWindow().getDecorView().getWidth();
            if (width < 1) {
                width = 1;
            }
            int height = activity.getWindow().getDecorView().getHeight();
            if (height < 1) {
                height = 1;
            }
            Bitmap uiBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(uiBitmap, "createBitmap(...)");
            try {
                Window window = activity.getWindow();
                Bitmap bitmap = this.bitmap;
                // The listener draws uiBitmap over bitmap, recycles uiBitmap and calls onDone,
                // with the callback delivered on activity.mainHandler.
                PixelCopy.request(window, uiBitmap, new ScreenshotCopyListener2(bitmap, uiBitmap, onDone), activity.mainHandler);
            } catch (Exception unused) {
                // If the request throws, the fresh bitmap is recycled here and onDone receives 4
                // instead of the original result.
                uiBitmap.recycle();
                onDone.invoke(4);
            }
        } else {
            onDone.invoke(intValue);
        }
        return Unit.INSTANCE;
    }
}
