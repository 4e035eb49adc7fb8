package no.noviera.player;

import static no.noviera.player.WatchdogJobsTest.PAIRED;
import static no.noviera.player.WatchdogJobsTest.findText;
import static no.noviera.player.WatchdogJobsTest.idle;
import static no.noviera.player.WatchdogJobsTest.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import app.overlay.PlayerTask;
import app.overlay.TaskRunner;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 18, 19, 20, 21 and 34: telemetry, the splash, render mode, screen position and branding downloads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupDisplayJobsTest {
    @Rule
    public final TestServer.Session session = new TestServer.Session();

    // ---- job 18 ----

    @Test
    public void startSendsTheWatchdogRestartAndAppStartAndReturnSendsKingReturn() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TestServer.bridge(a).saveToken(a.bridgeKey, PAIRED);
        a.prefs.edit().putString("wd_reason", "app_crash: X y").putInt("wd_count", 2).commit();
        ValueAnimator.setDurationScale(0f);   // as TestServer.startActivity has it with a token
        c.recreate();
        a = c.get();
        idle();
        assertNull(a.prefs.getString("wd_reason", null));
        JSONObject restart = TestServer.telemetry("app_watchdog_restart", session.since).getJSONObject("meta");
        assertEquals("app_crash: X y", restart.getString("reason"));
        assertEquals(2, restart.getInt("restarts_30min"));
        JSONObject appStart = TestServer.telemetry("app_start", session.since).getJSONObject("meta");
        assertEquals(35, appStart.getInt("sdk"));
        assertEquals("window", appStart.getJSONObject("display").getString("render_mode"));

        c.pause().stop();
        c.start().resume();
        idle();
        TestServer.telemetry("king_return", session.since);
    }

    // ---- job 19 ----

    @Test
    public void splashStaysTheMinimumTimeAfterThePageFinished() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        FrameLayout splash = a.dp;
        assertNotNull(splash);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, a.pageUrl());
        idleFor(1900L);
        assertSame(splash, a.dp);
        assertSame(a.pageFrame, splash.getParent());
        idleFor(1500L);
        assertNull(a.dp);
        assertNull(splash.getParent());
    }

    // ---- job 20 ----

    @Test
    public void fullHdChangeRelaunchesIntoTheVirtualDisplay() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        assertNull(a.fullHdFrame);
        session.option("render", new JSONObject().put("full_hd", true));
        new TaskRunner(a, null, 5).run();
        idle();
        assertEquals("render_mode", a.prefs.getString("wd_reason", null));
        MainActivity b = MainActivity.currentActivity;
        assertNotSame(a, b);
        assertNotNull(b.fullHdFrame);
        JSONObject info = new JSONObject(TestServer.bridge(b).deviceInfo(b.bridgeKey));
        assertEquals("full_hd", info.getString("render_mode"));
        // The test display is portrait, so the virtual display is 1080x1920.
        assertEquals(1080, info.getInt("render_width"));
        assertEquals(1920, info.getInt("render_height"));
    }

    // ---- job 21 ----

    @Test
    public void aNewScreenPositionTurnsAndMirrorsTheScreenAndIsReported() throws Exception {
        MainActivity a = TestServer.startActivity(PAIRED);
        a.startedAt -= 16000L; // moves are reported once the app has run 15 s (wall clock)
        session.option("screen", new JSONObject().put("turn", 90).put("mirror", true).put("position", "left"));
        new TaskRunner(a, null, 5).run();
        assertEquals(90, a.prefs.getInt("turn_confirmed", 0));
        assertEquals(90f, a.pageFrame.getRotation(), 0f);
        assertEquals(-1f, a.pageFrame.getScaleX(), 0f);
        TestServer.provision(a);
        assertEquals("0", TestServer.bridge(a).nativeYouTubeRegionCaps(a.bridgeKey));   // a region needs an unturned page
        assertNotNull(findText(a.rootView, "Turning the screen"));
        assertNotNull(findText(a.rootView, "Left"));
        JSONObject meta = TestServer.telemetry("screen_position_applied", session.since).getJSONObject("meta");
        assertEquals(0, meta.getInt("from"));
        assertEquals(90, meta.getInt("to"));
        assertTrue(meta.getBoolean("mirror"));
        assertFalse(meta.getBoolean("native"));
        idleFor(1800L);
        assertNull(findText(a.rootView, "Turning the screen"));
    }

    // ---- job 34 ----

    @Test
    public void theStartFetchesTheBarLogoAndTheBannerShowsItBesideTheLayoutsTitle() throws Exception {
        MainActivity a = TestServer.startActivity(PAIRED);
        TestServer.waitFor(() -> a.prefs.getString("bar_logo", null) != null);
        assertEquals("/player/logo.php?v=1", a.prefs.getString("bar_logo", null));   // options look.bar_logo
        assertFalse(new File(a.getFilesDir(), "bar_logo.tmp").exists());
        a.banner.draw(new Canvas(Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(240, a.barBitmap.getWidth());
        assertTrue(a.banner.titleLayout.getWidth() < a.banner.getWidth());   // the title fits beside the logo
        assertEquals("Welcome", a.banner.title);
    }

    @Test
    public void assetDownloadsLandInFilesAndPrefs() throws Exception {
        MainActivity a = TestServer.startActivity(PAIRED);
        File brand = new File(a.getFilesDir(), "brand.png");
        new PlayerTask(a, "/player/logo.php?v=2", "brand", brand).run();
        assertTrue(brand.length() > 0);
        assertEquals("/player/logo.php?v=2", a.prefs.getString("brand", null));
    }
}
