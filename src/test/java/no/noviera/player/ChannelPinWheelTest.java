package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.overlay.ActivityActions;
import app.overlay.JsBridge;
import app.overlay.ListItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 22, 23, 31 and 32: channel and screen switch with PIN, staff PIN gate, orbit wheel, key routing. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPinWheelTest {
    private static final File TELEMETRY = new File("target/test-server-out/telemetry.jsonl");

    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    /** Starts MainActivity and, for a token, saves it through the bridge as the page would and recreates. */
    private static MainActivity start(String token) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (token != null) {
            MainActivity first = controller.get();
            ((JsBridge) shadowOf(first.web).getJavascriptInterface(MainActivity.BRIDGE_NAME)).saveToken(first.bridgeKey, token);
            controller.recreate();
        }
        // A remote works the screen: the window is not in touch mode, so overlays can take the focus.
        ((android.app.Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null)).setInTouchMode(false);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void keys(MainActivity a, int... codes) {
        for (int code : codes) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private static String telemetryAfter(long mark) {
        try {
            String all = TELEMETRY.exists() ? new String(Files.readAllBytes(TELEMETRY.toPath())) : "";
            return all.substring((int) Math.min(mark, all.length()));
        } catch (Exception e) {
            return "";
        }
    }

    private static ListItem layout(int id) {
        return new ListItem(id, "Layout " + id, false, 1920, 1080, false, 1, 0, false, "", "", "");
    }

    private static String pinTitle(MainActivity a) {
        return a.channels.getPinTitle().getText().toString();
    }

    @Test
    public void menuClosesTheWheelInsteadOfOpeningTheOptions() throws Exception {
        MainActivity a = start(null);
        int views = a.rootView.getChildCount();
        keys(a, KeyEvent.KEYCODE_ENTER);
        assertEquals(views + 1, a.rootView.getChildCount());
        keys(a, KeyEvent.KEYCODE_MENU);
        assertNull(a.wheel);
        assertEquals(views, a.rootView.getChildCount());
        assertNull(a.panel == null ? null : a.panel.overlayView);
    }

    @Test
    public void withoutATokenProtectedActionsRunAtOnce() throws Exception {
        MainActivity a = start(null);
        a.getPanel().runAction("sleep", "Screen sleep");
        assertNotNull(a.panel.overlayView);
        assertNull(a.channels.pinDots);
    }
}
