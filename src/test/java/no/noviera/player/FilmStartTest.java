package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import app.overlay.AppHooks;
import app.overlay.AppUtils;
import app.overlay.CacheStats;
import app.overlay.FilmPlayerView;
import app.overlay.GreetingOverlay;
import app.overlay.PlaybackMode2;
import app.overlay.TemplateLabSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 35, 36, 37 and 44 from the start: MainActivity with a device token fetches the film package and opens the film. */
@RunWith(RobolectricTestRunner.class)
public class FilmStartTest {

    @Test
    public void filmModeStartsTheLabForResult() throws Exception {
        MainActivity activity = TestServer.startActivity("stub-device-token-1");
        ShadowActivity shadow = shadowOf(activity);
        TestServer.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(TplLabActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(TemplateLabSupport.REQUEST_LAB, started.requestCode);
        assertEquals("nvf", started.intent.getStringExtra("source"));
        assertEquals(PlaybackMode2.PLAY, activity.playerMode);
        assertTrue(activity.filmPlayerActive);
        // one start only: the PLAY result reaching showPlayerMode does not open the lab a second time
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void packageAndMediaAreSyncedAtStartAndRepairedByTheLiveCheck() throws Exception {
        AppHooks.sink = null;
        MainActivity activity = TestServer.startActivity("stub-device-token-1");
        ShadowActivity shadow = shadowOf(activity);
        TestServer.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        File store = new File(activity.getFilesDir(), "tpl/nvf");
        assertTrue(new File(store, "packages/nvf-en.json").isFile());
        assertTrue(new File(store, "packages/nvf-nb.json").isFile());
        assertTrue(Files.readString(new File(store, "etags/nvf-en.etag").toPath()).startsWith("\""));
        CacheStats stats = AppHooks.sink;
        assertEquals(0, stats.missing + stats.failing);
        assertEquals(3, stats.packageCount);
        assertEquals(3, stats.cachedCount);
        // a picture lost on the device: the film's "nvf-live" check fetches it again
        File[] media = new File(store, "player/media").listFiles();
        assertEquals(3, media.length);
        assertTrue(media[0].delete());
        TplLabActivity lab = Robolectric.buildActivity(TplLabActivity.class, shadow.getNextStartedActivityForResult().intent)
                .setup().get();
        File log = new File(lab.getFilesDir(), "tpl-perf.log");
        TestServer.waitFor(() -> log.isFile() && TestServer.read(log).contains("nvf: repaired 1 picture(s)"));
        assertTrue(TestServer.read(log), TestServer.read(log).contains("nvf: repaired 1 picture(s)"));
        assertTrue(media[0].isFile());
        lab.view.shutdown();
        lab.finish();
    }

    /** A frame as doFrame draws it on the surface; the film's step. */
    private static int draw(FilmPlayerView view, Bitmap frame) {
        view.drawFrame(new Canvas(frame), 1920, 1080);
        return view.stepIndex;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theServersFilmDrawsItsPictureQrCodeBlurredGroupBoardItemsAndArabicText() throws Exception {
        FilmPlayerView view = Robolectric.buildActivity(TplLabActivity.class, filmIntent()).setup().get().view;
        Bitmap frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // scene "welcome": the downloaded "hero" picture, faded in, from its blue corner to its green one
        TestServer.waitFor(() -> draw(view, frame) == 0 && FilmEngineTest.near(frame.getPixel(125, 365), Color.parseColor("#1D4ED8")));
        assertTrue(FilmEngineTest.near(frame.getPixel(755, 715), Color.parseColor("#22C55E")));
        // its QR code: a dark finder inside a white quiet zone
        assertEquals(Color.BLACK, frame.getPixel(939, 439));
        assertEquals(Color.WHITE, frame.getPixel(872, 372));
        // the blurred group: its highlight box is solid inside and soft at its edge
        assertTrue(FilmEngineTest.near(frame.getPixel(1560, 540), Color.parseColor("#F59E0B")));
        int edge = Color.red(frame.getPixel(1400, 540));
        assertTrue(String.valueOf(edge), edge > 60 && edge < 200);
        // scene "board": its repeat lays the bundle's four dishes out in a 2 x 2 grid, each with its name and price
        TestServer.waitFor(() -> draw(view, frame) == 1 && boardItems(frame) == 4);
        assertEquals(4, boardItems(frame));
        // scene "salam" in Arabic: its text starts at the right of its box, as right-to-left text does
        int[] ink = new int[2];
        TestServer.waitFor(() -> {
            if (draw(view, frame) != 2) return false;
            ink[0] = ink[1] = 0;
            for (int x = 240; x < 1680; x += 4) {
                if (FilmEngineTest.near(frame.getPixel(x, 540), Color.parseColor("#F8FAFC"))) ink[x < 960 ? 0 : 1]++;
            }
            return ink[1] > 10;
        });
        assertEquals(0, ink[0]);
        assertTrue(String.valueOf(ink[1]), ink[1] > 10);
        // under it the "hero" picture cut at slice_y 54, stretched over its 1440 x 120 box
        assertTrue(FilmEngineTest.near(frame.getPixel(245, 765), Color.parseColor("#1D4ED8")));
        assertTrue(FilmEngineTest.near(frame.getPixel(1675, 875), Color.parseColor("#22C55E")));
        view.shutdown();
    }

    /** The board's cells with name text (ink) and price text (accent) in their boxes, held by the spotlight or dimmed. */
    private static int boardItems(Bitmap frame) {
        int drawn = 0;
        for (int i = 0; i < 4; i++) {
            int left = 160 + i % 2 * 820, top = 280 + i / 2 * 300, name = 0, price = 0;
            for (int x = left + 280; x < left + 740; x += 2) {
                for (int y = top + 60; y < top + 120; y += 2) if (Color.red(frame.getPixel(x, y)) > 100) name++;
                for (int y = top + 160; y < top + 210; y += 2) {
                    int pixel = frame.getPixel(x, y);
                    if (Color.green(pixel) > Color.red(pixel) + 60) price++;
                }
            }
            if (name > 20 && price > 20) drawn++;
        }
        return drawn;
    }

    /** The film intent the start hands to the system. */
    private static Intent filmIntent() throws Exception {
        ShadowActivity shadow = shadowOf(TestServer.startActivity("stub-device-token-1"));
        TestServer.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult().intent;
    }

    @Test
    public void backClosesTheFilmAndItsLastFrameCoversTheNextRun() throws Exception {
        Intent film = filmIntent();
        TplLabActivity first = Robolectric.buildActivity(TplLabActivity.class, film).setup().get();
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertTrue("the film's worker threads end", first.view.workerExecutor.isShutdown() && first.view.reportExecutor.isShutdown());
        Bitmap last = AppUtils.cachedBitmap;
        assertEquals(1920, last.getWidth());
        // the next run opens under it, until its first frame
        ImageView cover = Robolectric.buildActivity(TplLabActivity.class, film).setup().get().snapshotView;
        assertSame(last, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    @Test
    public void theWindowOverlayShowsOverALiveFilm() throws Exception {
        TplLabActivity lab = Robolectric.buildActivity(TplLabActivity.class, filmIntent()).setup().get();
        GreetingOverlay g = lab.view.catalogOverlay;
        TestServer.waitFor(() -> "bottom_left".equals(g.anchor));
        assertEquals("bottom_left", g.anchor);
        assertSame(lab.view.getParent(), g.pill.getParent());
        lab.view.shutdown();
        g.destroy();
    }
}
