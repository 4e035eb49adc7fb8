package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigTest {

    /** The config is static: later tests (a film opened without MainActivity) read the shipped one again. */
    @After
    public void shippedConfigAgain() {
        PlayerConfig.loadConfig(RuntimeEnvironment.getApplication());
    }

    @Test
    public void shippedConfigNamesTheServer() {
        PlayerConfig.loadConfig(RuntimeEnvironment.getApplication());
        String server = PlayerConfig.getServer("https://fallback.invalid");
        assertFalse(server.isEmpty() || server.equals("https://fallback.invalid") || server.endsWith("/"));
    }

    @Test
    public void serverIsTrimmedAndFallsBackWhenEmpty() throws Exception {
        PlayerConfig.config = new JSONObject("{\"server\":\"http://host:1/\"}");
        assertEquals("http://host:1", PlayerConfig.getServer("x"));
        PlayerConfig.config = new JSONObject("{\"server\":\"\"}");
        assertEquals("x", PlayerConfig.getServer("x"));
    }

    @Test
    public void appearanceColourFallsBackToSplashThenDefault() throws Exception {
        PlayerConfig.config = new JSONObject(
                "{\"options\":{\"appearance\":{\"bg\":\"\",\"accent\":\"nope\"}},\"splash\":{\"bg\":\"#102030\"}}");
        assertEquals(Color.parseColor("#102030"), PlayerConfig.parseAppearanceColor("bg", "#000000"));
        assertEquals(Color.parseColor("#22C55E"), PlayerConfig.parseAppearanceColor("accent", "#22C55E"));
    }
}
