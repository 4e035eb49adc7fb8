package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.overlay.PixelCopyCallback;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 1, 2 and 8: the page host (progress, splash, navigation guard, offline fallback), HTML5 fullscreen, screenshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageHostTest {
    @Rule
    public final TestServer.Session session = new TestServer.Session();

    @Test
    public void pageLoadMovesTheProgressAndAFinishedPageRemovesTheSplash() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        View splash = a.dp;
        shadowOf(a.web).getWebChromeClient().onProgressChanged(a.web, 50);
        assertEquals(0.525f, a.progressBar.getScaleX(), 1e-4f);
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, a.pageUrl());
        assertEquals(0.85f, a.progressBar.getScaleX(), 1e-4f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(a.dp);
        assertNull(splash.getParent());
    }

    @Test
    public void aBlockedHostCancelsTheNavigationAndIsReported() throws Exception {
        MainActivity a = TestServer.startActivity("stub-device-token-1");
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(a.web, request(a.pageUrl(), true)));
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://elsewhere.example/ad", false)));
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://elsewhere.example/x", true)));
        JSONObject blocked = TestServer.telemetry("nav_blocked", session.since);
        assertEquals("elsewhere.example", blocked.getJSONObject("meta").getString("host"));
    }

    @Test
    public void onlyMainFrameErrorsAndServerErrorsShowTheOfflineFallbackUntilARetriedPageFinishes() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        WebViewClient client = shadowOf(a.web).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onReceivedError(a.web, request(a.pageUrl() + "/a.png", false), error);
        client.onReceivedHttpError(a.web, request(a.pageUrl(), true), response(404));
        assertNull(a.offlineOverlay);
        client.onReceivedHttpError(a.web, request(a.pageUrl(), true), response(503));
        assertSame(a.rootView, a.offlineOverlay.getParent());
        client.onPageFinished(a.web, "about:blank");          // the error page itself keeps the fallback
        assertNotNull(a.offlineOverlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // first retry after 5 s
        client.onPageFinished(a.web, a.pageUrl());
        assertNull(a.offlineOverlay);
        client.onReceivedError(a.web, request(a.pageUrl(), true), error);
        assertNotNull(a.offlineOverlay);
    }

    @Test
    public void html5FullscreenVideoTakesTheScreenAndANewPageRestoresIt() throws Exception {
        MainActivity a = TestServer.startActivity(null);
        View video = new View(a);
        boolean[] hidden = {false};
        int flagsBefore = a.getWindow().getAttributes().flags;
        shadowOf(a.web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout holder = (FrameLayout) video.getParent();
        assertSame(a.pageFrame, holder.getParent());
        assertEquals(Color.BLACK, ((ColorDrawable) holder.getBackground()).getColor());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.INVISIBLE, a.web.getVisibility());
        shadowOf(a.web).getWebViewClient().onPageStarted(a.web, a.pageUrl(), null);
        assertNull(holder.getParent());
        assertEquals(View.VISIBLE, a.web.getVisibility());
        assertEquals(flagsBefore, a.getWindow().getAttributes().flags);
        assertTrue(hidden[0]);
    }

    @Test
    public void pageScreenshotIsUploadedAsJpeg() throws Exception {
        MainActivity a = TestServer.startActivity("stub-device-token-1");
        TestServer.bridge(a).takeScreenshot(a.bridgeKey, 320, "home-" + session.since);
        JSONObject shot = TestServer.record("screenshots.jsonl", session.since, o -> o.optString("scene").equals("home-" + session.since));
        assertEquals("0", shot.getString("command_id"));
        assertTrue(shot.getInt("bytes") > 100);
    }

    @Test
    public void aFailedPixelCopyIsReportedAsACommandResult() throws Exception {
        MainActivity a = TestServer.startActivity("stub-device-token-3");
        new PixelCopyCallback(7, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "stub-device-token-3", "home", a).invoke(2);
        JSONObject result = TestServer.record("device-sync.jsonl", session.since, o -> o.optInt("_device") == 103
                && o.optJSONArray("results") != null && o.optJSONArray("results").length() > 0).getJSONArray("results").getJSONObject(0);
        assertEquals(7, result.getInt("id"));
        assertEquals("failed", result.getString("status"));
        assertEquals("pixelcopy_2", result.getString("result"));
    }

    // ---- helpers ----

    static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "status", Collections.emptyMap(), null);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
