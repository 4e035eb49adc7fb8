package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/** Jobs 22, 23, 31 and 32: channel and screen switch with PIN, staff PIN gate, orbit wheel, key routing; and safe mode's layout choice (job 15). */
@RunWith(RobolectricTestRunner.class)
public class ChannelPinWheelTest {
    @Rule
    public final TestServer.Session session = new TestServer.Session();

    static final String TOKEN = "stub-device-token-1";

    /** MainActivity as TestServer starts it, with the window out of touch mode as a remote works the screen (overlays take the focus) and its page loaded (the splash goes). */
    private static MainActivity start(String token) throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        MainActivity a = TestServer.startActivity(token);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, a.web.getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return a;
    }

    /** Remote keys as the start presses them. */
    private static void keys(MainActivity a, int... codes) {
        for (int code : codes) {
            Launcher.press(a, code);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The button that shows [text]. */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String pinTitle(MainActivity a) {
        return a.channels.getPinTitle() == null ? null : a.channels.getPinTitle().getText().toString();
    }

    /** The stand-in's last PIN request (pin-requests.jsonl). */
    private JSONObject lastPinRequest() throws Exception {
        List<JSONObject> requests = TestServer.records("pin-requests.jsonl", session.since);
        return requests.get(requests.size() - 1);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void aScreenPositionAsksForThePinAndAWrongOneTurnsRed() throws Exception {
        MainActivity a = start(TOKEN);
        keys(a, KeyEvent.KEYCODE_ENTER);                        // OK on the page opens the orbit wheel
        assertNotNull(a.wheel);
        assertTrue(TestServer.telemetry("orbit_open", session.since).getJSONObject("meta").has("om_w"));
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);   // from the Layouts group to the Screen group
        keys(a, KeyEvent.KEYCODE_ENTER);                        // OK on its raised item, "Screen position", lists the positions
        View left = find(a.channels.screenView, "Left");
        Rect shown = new Rect();
        assertTrue(left.getGlobalVisibleRect(shown));
        assertEquals(left.getWidth(), shown.width());             // shown whole, not clipped by a card collapsed to its padding
        keys(a, KeyEvent.KEYCODE_DPAD_CENTER);                  // OK on the focused first one asks for the PIN
        assertEquals("Left", pinTitle(a));
        keys(a, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1);   // the remote's digits reach the PIN pad
        TestServer.waitFor(() -> "Wrong PIN".equals(pinTitle(a)));
        assertEquals("Wrong PIN", pinTitle(a));
        assertEquals(Color.rgb(248, 113, 113), a.channels.getPinTitle().getCurrentTextColor());
        assertEquals(0, a.channels.getPinBuffer().length());
        keys(a, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);
        TestServer.waitFor(() -> a.channels.getPinTitle() == null);
        assertNull(a.channels.pinDots);
        JSONObject accepted = lastPinRequest();
        assertEquals("screen", accepted.getString("endpoint"));
        assertEquals("left", accepted.getString("position"));
        assertEquals(200, accepted.getInt("code"));
    }

    @Test
    public void aLayoutPickedFromTheWheelWithThePinSwitchesTheChannel() throws Exception {
        MainActivity a = start(TOKEN);
        assertEquals("Welcome", a.nowPlaying.current.name);      // channels.current of the options
        keys(a, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);   // the wheel's layouts: the next one
        assertEquals("Menu board", pinTitle(a));
        keys(a, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4);
        assertEquals(2, TestServer.telemetry("channel_switched", session.since).getJSONObject("meta").getInt("layout"));
        assertEquals("2", lastPinRequest().getString("layout_id"));
        assertEquals("Menu board", a.banner.title);               // TaskRunner 5 follows the switch
    }

    @Test
    public void safeModesChooseALayoutOpensTheWheelsLayouts() throws Exception {
        MainActivity a = start(TOKEN);
        a.enterSafeMode("gpu_lost");
        shadowOf(Looper.getMainLooper()).idle();
        keys(a, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);   // "Choose a layout", next to "Try again"
        assertEquals("Layouts", a.wheel.items.get(a.wheel.selectedIndex).title);
        assertEquals("Welcome", a.wheel.getCurrentList().get(a.wheel.getFocusIndex()).title);
    }

    @Test
    public void aProtectedMenuActionRunsOnlyAfterTheStaffPin() throws Exception {
        MainActivity a = start(TOKEN);
        a.getPanel().runAction("sleep", "Screen sleep");         // app_menu.pin.sleep is on unless the config turns it off
        assertNull(a.panel.overlayView);
        assertEquals("Screen sleep", pinTitle(a));
        View pad = (View) a.channels.pinDots.getParent();
        for (String digit : "1111".split("")) find(pad, digit).performClick();   // OK on the pad's keys
        TestServer.waitFor(() -> "Wrong PIN".equals(pinTitle(a)));
        assertNull(a.panel.overlayView);
        for (String digit : "2468".split("")) find(pad, digit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestServer.waitFor(() -> a.panel.overlayView != null);
        assertNotNull(a.panel.overlayView);
        assertEquals("staff-pin", lastPinRequest().getString("endpoint"));
        assertEquals("sleep", lastPinRequest().getString("action"));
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
