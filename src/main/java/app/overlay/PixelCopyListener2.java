/*
 * PixelCopy completion callback that does no work itself. It posts the copy result, the target
 * bitmap, the shared done flag and the continuation to the main handler as a HelpQrTask with
 * action 4, so all follow-up runs on that handler's thread.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.PixelCopy;

public final class PixelCopyListener2 implements PixelCopy.OnPixelCopyFinishedListener {
    public final Handler main;
    public final Bitmap bitmap;
    public final kotlin.jvm.internal.Ref.BooleanRef done;
    public final kotlin.jvm.functions.Function0 then;

    public PixelCopyListener2(Handler main, Bitmap bitmap, kotlin.jvm.internal.Ref.BooleanRef done, TplLabAction then) {
        this.main = main;
        this.bitmap = bitmap;
        this.done = done;
        this.then = then;
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        this.main.post(new HelpQrTask(result, this.bitmap, this.done, (TplLabAction) this.then, 4));
    }
}
