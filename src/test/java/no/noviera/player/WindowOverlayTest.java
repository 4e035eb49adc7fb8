package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.overlay.AppUtils;
import app.overlay.GreetingOverlay;
import app.overlay.ScreenTask;
import app.overlay.StateUpdateTask;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 44: the interactive window overlay over the page, fed by /player/window.php. */
@RunWith(RobolectricTestRunner.class)
public class WindowOverlayTest {
    private GreetingOverlay overlay;

    /** Stops the overlay's state poll, which would otherwise go on into the next tests. */
    @After
    public void tearDown() throws Exception {
        if (overlay != null) overlay.destroy();
    }

    @Test
    public void windowOverlayBuildsItsViewsAndTakesTheQrCornerFromWindowPhp() throws Exception {
        AppUtils.lastText = "";
        MainActivity a = TestServer.startActivity("stub-device-token-1");
        GreetingOverlay g = overlay = a.greeting;
        assertSame(a.pageFrame, g.dim.getParent());
        assertSame(a.pageFrame, g.backdrop.getParent());
        assertSame(a.pageFrame, g.pill.getParent());
        // The QR text is the app's one shared text: overlays that earlier tests left polling other screens set it too.
        TestServer.waitFor(() -> "bottom_left".equals(g.anchor) && AppUtils.lastText.endsWith("/help?from=window&screen=101"));
        assertEquals("bottom_left", g.anchor);
        assertTrue(AppUtils.lastText.endsWith("/help?from=window&screen=101"));
    }

    @Test
    public void onlyAFreshSessionIsGreetedWithTheGreetingCard() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        GreetingOverlay g = overlay = new GreetingOverlay(a.rootView, MainActivity.baseUrl(), "stub-device-token-1");
        JSONObject session = new JSONObject().put("id", "s-old").put("sequence", 1).put("media_id", JSONObject.NULL)
                .put("lease_seconds", 20).put("hard_seconds", 600).put("age_seconds", 30);
        JSONObject state = new JSONObject().put("enabled", true).put("voice", new JSONObject().put("greet_title", "Welcome"))
                .put("session", session);
        new StateUpdateTask(g, state, SystemClock.elapsedRealtime()).run();
        assertEquals("", g.currentKind);
        session.put("id", "s-new").put("age_seconds", 0);
        new StateUpdateTask(g, state, SystemClock.elapsedRealtime()).run();
        assertEquals("greet", g.currentKind);
        assertEquals(View.VISIBLE, g.dim.getVisibility());
        assertEquals("Welcome", g.titleView.getText().toString());
    }

    @Test
    public void aGuestSessionFadesInItsPhotoFromTheServer() throws Exception {
        GreetingOverlay g = overlay = TestServer.startActivity("stub-device-token-5").greeting;   // a screen no other test plays
        TestServer.waitFor(() -> g.frontBitmap != null);           // the session begins 10 s after the screen's first poll
        assertEquals(64, g.frontBitmap.getWidth());
        assertTrue(g.activeId.startsWith("guest-1:"));
        assertEquals(View.VISIBLE, g.backdrop.getVisibility());
        assertEquals(1f, g.currentImage.getAlpha(), 0f);
    }

    @Test
    public void aRefusedTokenHidesTheWindowOverlay() throws Exception {
        overlay = TestServer.startActivity("not-a-screen-token").greeting;
        overlay.showQueue.sessionId = "held";
        overlay.showQueue.hardUntil = overlay.showQueue.leaseUntil = SystemClock.elapsedRealtime() + 60000L;
        overlay.activeId = "held:1:1:digest";
        new ScreenTask(overlay, 5).run();                      // the state poll, as its scheduler runs it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(overlay.showQueue.sessionId);
        assertNull(overlay.activeId);
        assertEquals(View.GONE, overlay.backdrop.getVisibility());
    }
}
