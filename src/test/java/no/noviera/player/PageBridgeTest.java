package no.noviera.player;

import static no.noviera.player.TestServer.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.overlay.JsBridge;
import app.overlay.PlayerConfig;
import app.overlay.PlayerSurface;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4, 6 and 10: page liveness, options and device info, native video players over the page. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private static final String VIDEO = "{\"id\":\"%s\",\"x\":10,\"y\":20,\"w\":320,\"h\":180,\"radius\":12,\"url\":\"%s\"}";

    @Test
    public void pageLivenessCallsFeedTheWatchdogFields() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        JsBridge b = bridge(a);
        b.heartbeat("wrong", "home");
        assertEquals(0L, a.lastScreenSleepMillis);
        b.heartbeat(a.bridgeKey, "home");
        b.heartbeat(a.bridgeKey, "home");
        assertTrue(a.lastScreenSleepMillis > 0L);
        assertEquals(1, a.loadUrl.size());
        for (int i = 0; i < 25; i++) b.heartbeat(a.bridgeKey, "scene-" + i);
        assertEquals(20, a.loadUrl.size());
        assertEquals("scene-24", a.lastMessage);
        b.frames(a.bridgeKey, 120.9);
        assertEquals(120L, a.frameIndex);
        assertTrue(a.frameAtMillis > 0L);
        b.motion(a.bridgeKey, true);
        assertTrue(a.buildChannelItem > 0L);
    }

    @Test
    public void pageGetsTheAppOptionsAndTheDeviceInfoWithItsScreenKey() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        JsBridge b = bridge(a);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        JSONObject info = new JSONObject(b.deviceInfo(a.bridgeKey));
        assertEquals("window", info.getString("render_mode"));
        assertEquals("2.0.9", info.getString("app"));
        assertEquals(35, info.getInt("sdk"));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("acme-screen:a1b2c3".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new java.math.BigInteger(1, digest)), info.getString("screenKey"));
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("", new JSONObject(b.deviceInfo(a.bridgeKey)).getString("screenKey"));
        assertEquals("{}", b.deviceInfo("wrong"));
        assertEquals(PlayerConfig.getOptions().toString(), b.appOptions(a.bridgeKey));
        assertTrue(new JSONObject(b.appOptions(a.bridgeKey)).has("render"));
    }

    @Test
    public void nativeVideoPlaysInARoundedTextureViewJustAboveThePage() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        TestServer.clips();
        FrameLayout holder = play(a, "v1", "https://127.0.0.1/v.mp4");
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.getLayoutParams();
        assertEquals(320, lp.width);
        assertEquals(20, lp.topMargin);
        assertTrue(holder.getClipToOutline());
        surfaceReady(a);
        assertTrue(players(a).get("v1").player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, holder.getAlpha(), 1e-3f);
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("nvNativeVideoEvent(\"v1\",\"playing\")"));
    }

    @Test
    public void aVideoThatCannotStartTellsThePageAndGoes() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        FrameLayout holder = play(a, "v2", "https://127.0.0.1/unknown.mp4");
        surfaceReady(a);
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("nvNativeVideoEvent(\"v2\",\"error_start\")"));
        assertNull(holder.getParent());
        assertFalse(players(a).containsKey("v2"));
    }

    @Test
    public void onlyHttpsVideosOfTheServersDomainPlayAndANewPageKeepsOnlyTheFallback() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        JsBridge b = bridge(a);
        b.nativeVideoPlay(a.bridgeKey, String.format(VIDEO, "http", "http://127.0.0.1/v.mp4"));
        b.nativeVideoPlay(a.bridgeKey, String.format(VIDEO, "other", "https://elsewhere.example/v.mp4"));
        b.nativeVideoPlay(a.bridgeKey, String.format(VIDEO, "nv-fallback", "https://127.0.0.1/f.mp4"));
        b.nativeVideoPlay(a.bridgeKey, String.format(VIDEO, "v3", "https://127.0.0.1/v.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players(a).size());
        shadowOf(a.web).getWebViewClient().onPageStarted(a.web, a.pageUrl(), null);
        assertEquals("[nv-fallback]", players(a).keySet().toString());
    }

    private static FrameLayout play(MainActivity a, String id, String url) {
        bridge(a).nativeVideoPlay(a.bridgeKey, String.format(VIDEO, id, url));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = (ViewGroup) a.web.getParent();
        return (FrameLayout) container.getChildAt(container.indexOfChild(a.web) + 1);
    }

    /** The TextureView's surface comes, as the system would report it. */
    private static void surfaceReady(MainActivity a) {
        TestServer.giveSurfaces(a.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, PlayerSurface> players(MainActivity a) {
        return (Map<String, PlayerSurface>) a.nativeVideo.players;
    }
}
