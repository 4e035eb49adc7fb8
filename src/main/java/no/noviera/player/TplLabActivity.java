package no.noviera.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.overlay.AppUtils;
import app.overlay.FilmPlayerView;
import app.overlay.PixelCopyListener2;
import app.overlay.TaskRunner;
import app.overlay.TplLabAction;
import kotlin.jvm.internal.Ref;

/**
 * Hosts the native film player (FilmPlayerView) for the film mode, scaled to fit the screen.
 * The last frame of the previous run (AppUtils.cachedBitmap, copied when BACK closes it) covers it
 * until its first frame. The window overlay shows over a live film. The player sets result 20055
 * and finishes when the film is blocked.
 */
public class TplLabActivity extends Activity {
    public FilmPlayerView view;
    public ImageView snapshotView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        view = new FilmPlayerView(this);
        root.addView(view, scaledLayoutParams());
        Bitmap snapshot = AppUtils.cachedBitmap;
        if (snapshot != null) {
            snapshotView = new ImageView(this);
            snapshotView.setScaleType(ImageView.ScaleType.FIT_XY);
            snapshotView.setImageBitmap(snapshot);
            root.addView(snapshotView, scaledLayoutParams());
        }
        view.setOnCanvasChanged(() -> new TplLabAction(this, 0).invoke());
        view.setOnFirstFrame(() -> new TplLabAction(this, 1).invoke());
        view.overlayEnabled = true;
        view.armFreezeHook(getIntent());
        view.startPlayback(getIntent());
    }

    /** The film canvas scaled to fit the screen, centred. */
    public ViewGroup.LayoutParams scaledLayoutParams() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        int w = view.canvasW > 0 ? view.canvasW : 1920;
        int h = view.canvasH > 0 ? view.canvasH : 1080;
        float scale = Math.min(m.widthPixels / (float) w, m.heightPixels / (float) h);
        return new FrameLayout.LayoutParams(Math.round(w * scale), Math.round(h * scale), Gravity.CENTER);
    }

    @Override
    public void onBackPressed() {
        // The film closes once its last frame is copied, or after 1 s without an answer.
        TplLabAction close = new TplLabAction(this, 2);
        Ref.BooleanRef done = new Ref.BooleanRef();
        Handler main = new Handler(getMainLooper());
        main.postDelayed(new TaskRunner(done, close, 12), 1000L);
        Bitmap last = Bitmap.createBitmap(view.getBufW(), view.getBufH(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(view, last, new PixelCopyListener2(main, last, done, close), main);
    }
}
