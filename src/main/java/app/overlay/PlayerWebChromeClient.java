/*
 * WebView chrome hooks that pass page-load progress to the activity's overlay and hand fullscreen
 * video views to the activity's keyGuard helper. Showing a view either completes at once when the
 * toggler already has one pending, or records the view with its completion and passes the view to
 * the toggler's source function. Hiding a view calls the guard's exit.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.common.StringUtil;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import no.noviera.player.MainActivity;

public final class PlayerWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public PlayerWebChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    public final Bitmap getDefaultVideoPoster() {
        // Each call returns a new 2×2 ARGB_8888 bitmap, which WebView uses as the poster for
        // videos that have none.
        return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    }

    public final void onHideCustomView() {
        FullscreenHelper guard = activity.keyGuard;
        if (guard != null) {
            guard.exit();
        }
    }

    public final void onProgressChanged(WebView view, int progress) {
        MainActivity activity = this.activity;
        if (activity.dp != null) {
            // Progress is clamped to 0..100 and mapped linearly onto 0.25..0.8. For example, 0
            // gives 0.25, 50 gives 0.525 and 100 gives 0.8. Nothing is sent while dp is null.
            activity.setOverlayProgress(RangesKt.coerceIn(progress, 0, 100) * 0.0055f + 0.25f);
        }
    }

    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        FullscreenHelper guard = this.activity.keyGuard;
        // With no guard, neither branch runs and the callback is never notified.
        if (guard != null) {
            // A missing callback, or a view that already has a parent, cannot be shown. A non-null
            // callback is then told the view is hidden, and any exception it throws is swallowed.
            if (view != null && callback != null && view.getParent() == null) {
                StringUtil onComplete = new StringUtil(3, callback);
                PendingCallback toggler = guard.toggler;
                toggler.getClass();
                if (toggler.hasPending()) {
                    onComplete.run();
                    return;
                }
                toggler.pending = view;
                toggler.onComplete = onComplete;
                try {
                    ((Function1) toggler.source).invoke(view);
                } catch (Exception e) {
                    toggler.dispatch();
                }
            } else if (callback != null) {
                try {
                    callback.onCustomViewHidden();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
