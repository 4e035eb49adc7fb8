package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import app.overlay.JsBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void loadsThePageFromTheConfiguredServerWithTheBridgeKey() {
        MainActivity activity = start();
        assertEquals("http://127.0.0.1:8765/app?k=" + activity.bridgeKey, shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test
    public void bridgeRefusesAWrongKeyAndKeepsTheTokenForTheRightOne() {
        MainActivity activity = start();
        JsBridge bridge = (JsBridge) shadowOf(activity.web).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        bridge.saveToken("wrong", "t-1");
        assertEquals("", bridge.getToken(activity.bridgeKey));
        bridge.saveToken(activity.bridgeKey, "t-1");
        assertEquals("", bridge.getToken("wrong"));
        assertEquals("t-1", bridge.getToken(activity.bridgeKey));
        bridge.clearToken(activity.bridgeKey);
        assertEquals("", bridge.getToken(activity.bridgeKey));
    }

    @Test
    public void menuKeyReachesHandleKeyAndOpensTheOptionsCard() {
        MainActivity activity = start();
        assertNull(activity.panel);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.panel.overlayView);
    }
}
