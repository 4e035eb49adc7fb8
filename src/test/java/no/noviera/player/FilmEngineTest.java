package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

import app.overlay.FilmPlayerView;

/**
 * Job 37: TplLabActivity plays the packaged film (assets tpl/ln) frame by frame. The app's packages are
 * instrumented so that the film clock (System.nanoTime) is Robolectric's, moved by idleFor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FilmEngineTest.BitmapSurface.class, qualifiers = "w1920dp-h1080dp-mdpi",
        instrumentedPackages = {"app.overlay", "app.layout"})
public class FilmEngineTest {

    /** Stand-in for the device's surface: the frames FilmPlayerView posts land in one bitmap. */
    @Implements(SurfaceView.class)
    public static class BitmapSurface extends ShadowSurfaceView {
        final Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockHardwareCanvas() {
                return new Canvas(frame);
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static boolean near(int pixel, int rgb) {
        return Math.abs(Color.red(pixel) - Color.red(rgb)) + Math.abs(Color.green(pixel) - Color.green(rgb))
                + Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 24;
    }

    @Test
    public void playsThePackagedFilmSceneBySceneWithItsTransition() throws Exception {
        ShadowChoreographer.setPaused(true);
        // the extras TemplateLabSupport.startTemplateLab gives; no server answers, so no newer film is swapped in
        Intent intent = new Intent().putExtra("source", "nvf").putExtra("channel", "en")
                .putExtra("baseUrl", "http://127.0.0.1:9").putExtra("tpl_player", 1);
        TplLabActivity activity = Robolectric.buildActivity(TplLabActivity.class, intent).setup().get();
        FilmPlayerView view = activity.view;
        BitmapSurface surface = Shadow.extract(view);
        for (SurfaceHolder.Callback cb : surface.holder.getCallbacks()) cb.surfaceCreated(surface.holder);

        frames(6); // 3 s: scene "welcome" — bg at the top, its card, the highlight arc drawn a third
        assertEquals(0, view.stepIndex);
        assertTrue(near(surface.frame.getPixel(10, 4), Color.parseColor("#0B1220")));
        assertTrue(near(surface.frame.getPixel(300, 700), Color.parseColor("#111A2E")));
        boolean arc = false; // the arc's right edge
        for (int x = 1800; x < 1830; x++) arc |= near(surface.frame.getPixel(x, 140), Color.parseColor("#F59E0B"));
        assertTrue(arc);

        frames(10); // 8 s: mid crossfade_light into "notice", its light glows in the middle
        int mid = surface.frame.getPixel(960, 300);
        assertTrue(Color.red(mid) > 100 && !near(mid, Color.parseColor("#22C55E")));

        frames(4); // 10 s: scene "notice" in full (accent), text in bg
        assertEquals(1, view.stepIndex);
        assertTrue(near(surface.frame.getPixel(10, 10), Color.parseColor("#22C55E")));
        String perf = new String(Files.readAllBytes(new File(activity.getFilesDir(), "tpl-perf.log").toPath()));
        assertTrue(perf, perf.contains("motion=sequencer") && perf.contains("fps=") && perf.contains("frame_p50="));
    }
}
