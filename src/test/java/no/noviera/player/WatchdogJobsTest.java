package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.TextView;

import app.overlay.CrashRestartHandler;
import app.overlay.JsBridge;
import app.overlay.PlayerConfig;
import app.overlay.SystemLogTask;
import app.overlay.TaskRunner;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 3, 7, 14, 15, 16, 17 and 33: watchdogs, restarts, safe mode and the pairing check, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchdogJobsTest {
    static final String PAIRED = "stub-device-token-1";

    @Rule
    public final TestServer.Session session = new TestServer.Session();

    /** Runs what is due; bounded, because an endless animation (the greeting backdrop) keeps a plain idle() going. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static View findText(View v, String part) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(part)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void renderProcessGone(MainActivity a, boolean crashed) {
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return crashed;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
        assertTrue(shadowOf(a.web).getWebViewClient().onRenderProcessGone(a.web, detail));
    }

    // ---- job 3 ----

    @Test
    public void rendererCrashDestroysTheWebViewReportsAndRecreates() throws Exception {
        MainActivity a = TestServer.startActivity(PAIRED);
        WebView web = a.web;
        renderProcessGone(a, true);
        assertTrue(shadowOf(web).wasDestroyCalled());
        JSONObject meta = TestServer.telemetry("app_recreate", session.since).getJSONObject("meta");
        assertEquals("renderer_crashed", meta.getString("reason"));
        assertEquals(0, meta.getInt("wait_s"));
        idle();
        assertNotSame(a, MainActivity.currentActivity);
    }

    @Test
    public void threeRecentLossesDelayTheRecreateBy30sAndOldOnesDropOut() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        long now = System.currentTimeMillis();
        a.prefs.edit().putString("rg_hist", (now - 700000L) + "," + (now - 3000L) + "," + (now - 2000L) + "," + (now - 1000L)).commit();
        renderProcessGone(a, false);
        assertEquals(4, a.prefs.getString("rg_hist", "").split(",").length);
        idleFor(29000L);
        assertSame(a, MainActivity.currentActivity);
        idleFor(2000L);
        assertNotSame(a, MainActivity.currentActivity);
    }

    // ---- job 15 ----

    @Test
    public void repeatedRendererLossShowsTheSafeScreenAndTryAgainLeavesIt() throws Exception {
        MainActivity a = TestServer.startActivity(PAIRED);
        renderProcessGone(a, false);
        idle();
        MainActivity b = MainActivity.currentActivity;
        renderProcessGone(b, false);
        idle();
        assertEquals("safe_mode: renderer_killed", b.prefs.getString("wd_reason", null));
        assertSame(b, MainActivity.currentActivity);
        View root = b.getWindow().getDecorView();
        assertNotNull(findText(root, "Safe mode"));
        assertNotNull(findText(root, "stopped 2 times (restarted again and again)"));
        View again = findText(root, "Try again");
        while (!again.isClickable()) again = (View) again.getParent();
        again.performClick();
        idle();
        assertEquals(0, b.prefs.getInt("safe_layout", 0));
        assertEquals("staff_tv", TestServer.telemetry("safe_mode_exit", session.since).getJSONObject("meta").getString("why"));
    }

    @Test
    public void serverStatusEntersAndLeavesSafeMode() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        a.session = new Object();
        session.option("safe_mode", new JSONObject().put("seq", 3));
        new TaskRunner(a, new JSONObject().put("safe_mode", new JSONObject().put("seq", 3).put("active", true)), 5).run();
        assertEquals(3, a.prefs.getInt("safe_seq", 0));
        assertNotNull(findText(a.getWindow().getDecorView(), "Safe mode"));
        new TaskRunner(a, new JSONObject().put("safe_mode", new JSONObject().put("seq", 3).put("active", false)), 5).run();
        assertEquals(0, a.prefs.getInt("safe_layout", 0));
    }

    // ---- job 7 ----

    @Test
    public void pageAndMenuRestartStartRestartActivity() throws Exception {
        PlayerConfig.optionsCache = new JSONObject()
                .put("app_menu", new JSONObject().put("pin", new JSONObject().put("restart", false)));
        MainActivity a = TestServer.startActivity(PAIRED);
        while (nextStarted() != null) { }
        TestServer.bridge(a).requestRestart(a.bridgeKey, "page_command");
        idle();
        Intent restart = nextStarted();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), restart.getIntExtra("player_pid", 0));

        a.getPanel().runAction("restart", "Restart app");
        TestServer.telemetry("menu_restart", session.since);
        idleFor(700L);
        assertEquals(RestartActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- job 16 ----

    @Test
    public void crashStoresTheReasonAndRestartsThroughRestartActivity() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashRestartHandler);
        while (nextStarted() != null) { }
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals("app_crash: IllegalStateException boom", a.prefs.getString("wd_reason", null));
        Intent restart = nextStarted();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), restart.getIntExtra("player_pid", 0));

        RestartActivity r = Robolectric.buildActivity(RestartActivity.class, restart).setup().get();
        idleFor(500L);
        Intent main = shadowOf(r).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    @Test
    public void threeCrashesWithinHalfAnHourHandOverToTheDefaultHandler() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        long now = System.currentTimeMillis();
        a.prefs.edit().putString("wd_hist", (now - 1200000L) + "," + (now - 900000L) + "," + (now - 300000L)).commit();
        Throwable[] passed = new Throwable[1];
        CrashRestartHandler handler = new CrashRestartHandler(a.prefs, a.getApplicationContext(), (t, e) -> passed[0] = e);
        while (nextStarted() != null) { }
        IllegalStateException crash = new IllegalStateException("again");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passed[0]);
        assertNull(nextStarted());
    }

    // ---- job 17 (and the blocked restart of job 16) ----

    @Test
    public void gpuLossRestartsAndABlockedRestartRecreates() throws Exception {
        MainActivity a = TestServer.startActivity(PAIRED);
        while (nextStarted() != null) { }
        new SystemLogTask(1).run();
        assertEquals(RestartActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("gpu_lost", TestServer.telemetry("player_fault", session.since).getJSONObject("meta").getString("reason"));
        idleFor(3000L);
        assertEquals("gpu_lost", TestServer.telemetry("restart_blocked", session.since).getJSONObject("meta").getString("reason"));
        assertNull(a.prefs.getString("wd_reason", null));
        assertNotSame(a, MainActivity.currentActivity);
    }

    // ---- job 14 ----

    /**
     * The watchdog compares wall-clock times: the shortest threshold (20 s) of real time passes, and up to 40 s on a busy machine.
     * The looper's clock moves with it, a second at a time, so a fault is seen before the blocked restart clears it 3 s later.
     */
    private static MainActivity pageReports(boolean frames) throws Exception {
        PlayerConfig.optionsCache = new JSONObject().put("watchdog", new JSONObject().put("frozen_seconds", 20));
        MainActivity a = TestServer.startActivity(null);
        JsBridge b = TestServer.bridge(a);
        for (int i = 0; i < 40 && a.prefs.getString("wd_reason", null) == null; i++) {
            b.heartbeat(a.bridgeKey, "scene-" + i);
            if (frames) b.frames(a.bridgeKey, i + 1);
            Thread.sleep(1000L);
            idleFor(1000L);
        }
        return a;
    }

    @Test
    public void aStillPictureWhileThePageChangesScenesIsAFreeze() throws Exception {
        assertEquals("picture_frozen", pageReports(false).prefs.getString("wd_reason", null));
    }

    @Test
    public void pageDrawingKeepsTheFreezeWatchdogQuiet() throws Exception {
        assertNull(pageReports(true).prefs.getString("wd_reason", null));
    }

    // ---- job 33 ----

    @Test
    public void threeNotPairedAnswersUnpair() throws Exception {
        MainActivity a = TestServer.startActivity("stub-device-token-3");
        for (int check = 1; check <= 3; check++) {
            idleFor(check == 1 ? 5000L : 600000L);
            for (int i = 0; i < 100 && a.unpairedCount != check % 3; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(check % 3, a.unpairedCount);
        }
        assertNull(a.getDeviceToken());
        TestServer.telemetry("unpaired_by_server", session.since);
    }
}
