package app.overlay;

import android.graphics.Bitmap;

import no.noviera.player.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PixelCopyCallback extends kotlin.jvm.internal.Lambda implements Function1 {
    public final Bitmap bitmap;
    public final MainActivity activity;
    public final String uidBase;
    public final int requestId;
    public final String fileName;

    public PixelCopyCallback(int requestIdVal, Bitmap bmp,
        String dir,
        String ctx,
        MainActivity act) {
        super(1);
        this.bitmap = bmp;
        this.activity = act;
        this.uidBase = dir;
        this.requestId = requestIdVal;
        this.fileName = ctx;
    }

    @Override
    public final Object invoke(Object p1) {
        int result = ((Number) p1).intValue();
        // 0 is PixelCopy.SUCCESS. On failure the bitmap is recycled here, and only the error code
        // is passed on, as "pixelcopy_<code>".
        if (result != 0) {
            this.bitmap.recycle();
            java.lang.StringBuilder stringBuilder = new java.lang.StringBuilder();
            String prefix = "pixelcopy_";
            stringBuilder = stringBuilder.append(prefix);
            java.lang.StringBuilder stringBuilderWithError = stringBuilder.append(result);
            String msg = stringBuilderWithError.toString();
            MainActivity current = MainActivity.currentActivity;
            CommandReport task = new CommandReport(this.activity, this.requestId, msg, 0);
            new Thread(task).start();
        } else {
            Bitmap bmp = this.bitmap;
            // The constructor stored dir in uidBase and ctx in fileName. Reading them back
            // crosswise restores the original order for PlayerTask2.
            String dir = this.fileName;
            String ctx = this.uidBase;
            MainActivity act = this.activity;
            // The bitmap is handed to this task and is not recycled on this path.
            PlayerTask2 playerTask = new PlayerTask2(this.requestId, bmp, dir, ctx, act);
            Thread thr = new Thread(playerTask);
            thr.start();
        }
        return Unit.INSTANCE;
    }
}
