/*
 * Runs once a photo bitmap is ready and cross-fades it into the GreetingOverlay's pair of image
 * views. The bitmap is applied only if the overlay is not destroyed, the request key still equals
 * pendingId and the show queue still matches this photo id, index and media id; otherwise it is
 * recycled. A successful swap updates which view and bitmap are front and back, fades the backdrop
 * in, shows a caption line and posts an AssetBitmapTask for the same key on the next animation
 * frame.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import kotlin.jvm.internal.Intrinsics;

public final class PhotoSwapTask implements Runnable {
    public final GreetingOverlay owner;
    public final String key;
    public final String photoId;
    public final int index;
    public final Integer mediaId;
    public final Bitmap bitmap;
    public final String label;

    public PhotoSwapTask(GreetingOverlay greetingOverlay, String str, String str2, int i, Integer num, Bitmap bitmap, String str3) {
        this.owner = greetingOverlay;
        this.key = str;
        this.photoId = str2;
        this.index = i;
        this.mediaId = num;
        this.bitmap = bitmap;
        this.label = str3;
    }

    @Override
    public final void run() {
        GreetingOverlay owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        String key = this.key;
        Intrinsics.checkNotNullParameter(key, "$key");
        Bitmap bitmap = this.bitmap;
        // The pendingId check pairs with StateUpdateTask, which sets pendingId before starting a
        // load, so a result for a superseded request is dropped here.
        if (!owner.destroyed && Intrinsics.areEqual(owner.pendingId, key) && owner.showQueue.matches(this.photoId, this.index, this.mediaId)) {
            // Fade the new photo in on whichever image view is not currently shown.
            ImageView imageView = owner.currentImage;
            ImageView incoming = owner.imageFront;
            if (imageView == incoming) {
                incoming = owner.imageBack;
            }
            incoming.animate().cancel();
            Bitmap bitmap2 = owner.backBitmap;
            incoming.setImageBitmap(bitmap);
            // The bitmap being displaced from the incoming view is recycled unless it is also
            // frontBitmap, which is still on screen.
            if (bitmap2 != null && bitmap2 != owner.frontBitmap) {
                bitmap2.recycle();
            }
            owner.backBitmap = null;
            incoming.setAlpha(0.0f);
            incoming.setScaleX(1.06f);
            incoming.setScaleY(1.06f);
            incoming.setTranslationX(owner.dp(40));
            incoming.bringToFront();
            // Roles swap: the incoming view becomes current, the new bitmap becomes frontBitmap
            // and the old front bitmap becomes backBitmap, and the outgoing view and that bitmap
            // are handed to the end-action task.
            Bitmap bitmap3 = owner.frontBitmap;
            ImageView imageView2 = owner.currentImage;
            owner.currentImage = incoming;
            owner.backBitmap = bitmap3;
            owner.frontBitmap = bitmap;
            owner.backdrop.animate().cancel();
            owner.backdrop.setVisibility(View.VISIBLE);
            owner.backdrop.animate().alpha(1.0f).setDuration(600).setInterpolator(owner.easeOut).start();
            if (owner.animator != null) {
                ValueAnimator valueAnimator = owner.animator;
                valueAnimator.cancel();
            }
            incoming.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).translationX(0.0f).setDuration(900).setInterpolator(owner.easeOut).withEndAction(new PlayerTask(owner, incoming, imageView2, bitmap3, 5)).start();
            // Raised after the incoming photo's bringToFront so the pill and dim layer stay drawn
            // above it.
            owner.pill.bringToFront();
            owner.dim.bringToFront();
            owner.activeId = key;
            if (Intrinsics.areEqual(owner.currentKind, "greet")) {
                owner.dismissCurrent();
            }
            // Caption keys cycle photo_1 to photo_5 by index: index 0 and 1 both give photo_1,
            // index 3 gives photo_3, and index 6 gives photo_1 since (6 - 1) % 5 + 1 = 1.
            int max = Math.max(0, this.index - 1);
            int i = this.index;
            String lineKey = "photo_" + ((max % 5) + 1);
            // The pill is skipped only when the key equals lastKey and the index is 0 or less; any
            // positive index shows it even if the key repeats.
            if (!Intrinsics.areEqual(lineKey, owner.lastKey) || i > 0) {
                owner.lastKey = lineKey;
                String str = owner.str(lineKey);
                Intrinsics.checkNotNullExpressionValue(str, "line(...)");
                owner.showPill(str, 7000);
            }
            owner.currentImage.postOnAnimation(new AssetBitmapTask(owner, key, this.photoId, this.index, this.mediaId, this.label, 1));
            return;
        }
        // Rejected results recycle their bitmap here because this path never hands it to a view.
        bitmap.recycle();
    }
}
