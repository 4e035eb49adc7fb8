package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.overlay.JsBridge;
import app.overlay.PlayerUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 11-13: the YouTube TV handoff, its play/pause control and region playback, through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi", shadows = YouTubeTv.ForceStop.class)
public class NativeYoutubeTest {
    private static final String YT = YouTubeTv.PACKAGE;
    private static final String REQUEST = "0123456789abcdef01234567";

    private MainActivity activity;
    private JsBridge bridge;
    private String k;

    @Before
    public void start() throws Exception {
        // The stand-in gives this screen a package on another reference contract: the player refuses it and runs the page in film mode.
        activity = TestServer.startActivity("stub-device-token-6");
        TestServer.waitFor(() -> activity.filmMode);
        bridge = TestServer.bridge(activity);
        k = activity.bridgeKey;
        TestServer.provision(activity);
        bridge.pageReady(k);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 400 && !ok; i++) {
            Thread.sleep(50);
            idle();
            ok = done.getAsBoolean();
        }
        assertTrue(bridge.nativeYouTubeStatus(k) + " " + bridge.nativeYouTubeRegionStatus(k), ok);
    }

    private String status() throws Exception {
        return new JSONObject(bridge.nativeYouTubeStatus(k)).getString("status");
    }

    /** The next activity the app started for the YouTube TV app (others, such as a page reload, are skipped). */
    private Intent nextYouTubeIntent() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            if (YT.equals(intent.getPackage())) return intent;
        }
        return null;
    }

    /** Starts an automatic handoff and waits until YouTube TV was asked to play the plan's video, which it then plays (YouTubeTv). */
    private Intent handOff() throws Exception {
        assertEquals("requested", bridge.nativeYouTubeAutoStart(k, 5, 1, 3, REQUEST));
        idle();
        assertEquals("plan_requested", status());
        Intent[] launched = new Intent[1];
        waitFor(() -> (launched[0] = nextYouTubeIntent()) != null);
        YouTubeTv.open(activity, launched[0]);
        return launched[0];
    }

    @Test
    public void autoStartHandsTheSceneToYouTubeTvAndReturnsAtTheDeadline() throws Exception {
        Intent launch = handOff();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE&t=0", launch.getDataString());
        assertEquals("active", status());
        String occurrence = activity.hideOverlay.pendingResume.getString("occurrence");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(activity.hideOverlay.mediaSession);
        assertEquals("active", status());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("deadline", status());
        Intent back = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("native_youtube_return", back.getStringExtra("start_reason"));
        assertNull(activity.prefs.getString("native_youtube_handoff", null));
        waitFor(() -> telemetryHas("\"native_youtube_start\"", occurrence));
    }

    @Test
    public void aPauseKeepsTheHandOffDeadlineAhead() throws Exception {
        handOff();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("requested", bridge.nativeYouTubeControl(k, "pause"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // 23 s into the 30 s plan the deadline the alarm checks is still 10-15 s away, not 7 s
        assertTrue(PlayerUtil.deadlineAt - SystemClock.elapsedRealtime() >= 10000L);
    }

    @Test
    public void youTubeStartsAreRefusedWhileTheSafeModeScreenWaits() throws Exception {
        activity.enterSafeMode("renderer");
        assertEquals("refused", bridge.nativeYouTubeAutoStart(k, 5, 1, 3, REQUEST));
        assertEquals("refused", bridge.nativeYouTubeStart(k, 5));
    }

    @Test
    public void autoResumeReturnsTheFinishedSceneOnceForItsLayout() throws Exception {
        handOff();
        assertEquals("requested", bridge.nativeYouTubeAutoCancel(k, REQUEST));
        idle();
        assertEquals("automatic_cancelled", status());
        assertEquals("{\"scene_id\":5,\"reason\":\"automatic_cancelled\"}", bridge.nativeYouTubeAutoResume(k, 1, 3));
        assertEquals("{}", bridge.nativeYouTubeAutoResume(k, 1, 3));
    }

    @Test
    public void pauseReachesYouTubeAndIsConfirmedByItsSession() throws Exception {
        assertEquals("requested", bridge.nativeYouTubeControl(k, "pause"));
        idle();
        assertEquals("playback_not_ready", status());

        handOff();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("requested", bridge.nativeYouTubeControl(k, "play"));
        waitFor(() -> bridge.nativeYouTubeStatus(k).contains("playback_not_ready"));

        assertEquals("requested", bridge.nativeYouTubeControl(k, "pause"));
        waitFor(() -> bridge.nativeYouTubeStatus(k).contains("command_requested"));
        assertEquals("pause", activity.hideOverlay.lastCommand);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(new JSONObject(bridge.nativeYouTubeStatus(k)).getBoolean("command_observed"));

        assertEquals("requested", bridge.nativeYouTubeControl(k, "play"));
        waitFor(() -> bridge.nativeYouTubeStatus(k).contains("command_requested"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(new JSONObject(bridge.nativeYouTubeStatus(k)).getBoolean("command_observed"));
    }

    @Test
    public void bridgeRefusesBadKeysAndInvalidRequests() {
        assertEquals("refused", bridge.nativeYouTubeAutoStart("wrong", 5, 1, 3, REQUEST));
        assertEquals("0", bridge.nativeYouTubeAutoCaps("wrong"));
        assertEquals("{}", bridge.nativeYouTubeStatus("wrong"));
        assertEquals("invalid_context", bridge.nativeYouTubeAutoStart(k, 5, 0, 3, REQUEST));
        assertEquals("invalid_request", bridge.nativeYouTubeAutoStart(k, 5, 1, 3, REQUEST.toUpperCase()));
        assertEquals("invalid_scene", bridge.nativeYouTubeAutoStart(k, 0, 1, 3, REQUEST));
        assertEquals("invalid_scene", bridge.nativeYouTubeStart(k, -1));
        assertEquals("invalid_request", bridge.nativeYouTubeAutoCancel(k, "abc"));
        assertEquals("invalid_action", bridge.nativeYouTubeControl(k, "Play"));
        assertEquals("refused", bridge.nativeYouTubeRegionStart(k, 1, 3, 5, "abc", 100, 200, 640, 360, 1));
        activity.filmMode = false;
        assertEquals("refused", bridge.nativeYouTubeStart(k, 5));
    }

    @Test
    public void withoutTheYouTubeTvAppTheTicketIsGivenBack() throws Exception {
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(YT, YT + ".Watch"));
        assertEquals("requested", bridge.nativeYouTubeStart(k, 5));
        waitFor(() -> bridge.nativeYouTubeStatus(k).contains("app_unavailable"));
        assertNull(activity.hideOverlay.sessionHolder.ticket);
        assertNull(activity.prefs.getString("native_youtube_handoff", null));
    }

    @Test
    public void regionStartLaunchesYouTubeUnderTheOverlayAndStopRestoresThePage() throws Exception {
        assertEquals("1", bridge.nativeYouTubeRegionCaps(k));
        // The page has rendered (the scene is ready).
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, activity.pageUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals("requested", bridge.nativeYouTubeRegionStart(k, 1, 3, 5, REQUEST, 100, 200, 640, 360, 12));
        idle();
        assertEquals("plan_requested", new JSONObject(bridge.nativeYouTubeRegionStatus(k)).getString("status"));
        Intent[] launched = new Intent[1];
        waitFor(() -> (launched[0] = nextYouTubeIntent()) != null);
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE&t=0", launched[0].getDataString());
        YouTubeTv.open(activity, launched[0]);
        JSONObject state = new JSONObject(bridge.nativeYouTubeRegionStatus(k));
        assertEquals("launching", state.getString("status"));
        assertEquals(REQUEST, state.getString("auto_request_id"));
        assertTrue(activity.prefs.getBoolean("region_active", false));
        assertTrue(activity.rootView.getParent() == activity.regionSession.overlayWindow);

        assertEquals("requested", bridge.nativeYouTubeRegionStop(k, REQUEST));
        idle();
        state = new JSONObject(bridge.nativeYouTubeRegionStatus(k));
        assertEquals("stopped", state.getString("status"));
        assertEquals(false, state.getBoolean("active"));
        assertTrue(activity.rootView.getRootView() == activity.getWindow().getDecorView());
        assertEquals(false, activity.prefs.getBoolean("region_active", false));
        assertEquals(4, activity.regionSession.mediaState.state.get("status"));   // the media state records the stop
    }

    private static boolean telemetryHas(String type, String text) {
        for (String dir : new String[] {"target/test-server-out", "target/server-out"}) {
            try {
                for (String line : Files.readAllLines(Path.of(dir, "telemetry.jsonl"))) {
                    if (line.contains(type) && line.contains(text)) return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
