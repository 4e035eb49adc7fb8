package app.overlay;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;
import no.noviera.player.TplLabActivity;

/**
 * Mode 0 reapplies scaled layout params to the player view and the snapshot. Any other mode
 * removes the snapshot and drops the cached bitmap.
 */
public final class LayoutUpdater implements Runnable {
    public final int mode;
    public final TplLabActivity activity;

    public LayoutUpdater(TplLabActivity tplLabActivity, int mode) {
        this.mode = mode;
        this.activity = tplLabActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                TplLabActivity self = this.activity;
                Intrinsics.checkNotNullParameter(self, "this$0");
                FilmPlayerView filmPlayerView = self.view;
                // The view must already be initialized; otherwise an uninitialized-property
                // exception is thrown.
                if (filmPlayerView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("view");
                    throw null;
                }
                filmPlayerView.setLayoutParams(self.scaledLayoutParams());
                ImageView imageView = self.snapshotView;
                if (imageView != null) {
                    imageView.setLayoutParams(self.scaledLayoutParams());
                    return;
                }
                return;
            default:
                TplLabActivity self2 = this.activity;
                Intrinsics.checkNotNullParameter(self2, "this$0");
                ImageView imageView2 = self2.snapshotView;
                if (imageView2 != null) {
                    ViewParent parent = imageView2.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(imageView2);
                    }
                    // The drawable is cleared after removal, so the view holds no bitmap.
                    imageView2.setImageDrawable(null);
                }
                self2.snapshotView = null;
                // The static cache is cleared even when there was no snapshot view.
                AppUtils.cachedBitmap = null;
                return;
        }
    }
}
