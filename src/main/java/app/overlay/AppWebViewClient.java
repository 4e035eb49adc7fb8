/*
 * Hooks the player's WebView lifecycle into MainActivity. Page start and finish stop native video
 * and drive overlay progress and scheduled tasks, and main-frame load failures switch to the
 * offline fallback. A lost renderer tears down the WebView and schedules recovery with a growing
 * delay, or safe mode. Requests are filtered so that blocked top-level navigations are cancelled
 * and some embed subrequests are handed to MainActivity.interceptRequest. All state lives on the
 * activity given to the constructor, and every handler that schedules work does so through its
 * mainHandler.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import no.noviera.player.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public AppWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // While getRootLayer is set, a finished load changes nothing: no task is cancelled or
        // rescheduled.
        if (this.activity.getRootLayer) {
            return;
        }
        Handler handler = this.activity.mainHandler;
        // A finished page cancels the pending retryTask and resets clearDeviceToken to 0 before
        // the fallback overlay is removed and progress is set to 0.85.
        handler.removeCallbacks(this.activity.retryTask);
        this.activity.clearDeviceToken = 0;
        this.activity.removeFallbackOverlay();
        this.activity.setOverlayProgress(0.85f);
        MainActivityTask afterRenderTask = this.activity.afterRenderTask;
        // Removing before posting keeps at most one afterRenderTask queued, so quick successive
        // loads restart the delay: 10000 ms in filmMode, 600 ms otherwise.
        handler.removeCallbacks(afterRenderTask);
        handler.postDelayed(afterRenderTask, this.activity.filmMode ? 10000L : 600L);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        FullscreenHelper fullscreenHelper = this.activity.keyGuard;
        if (fullscreenHelper != null) {
            fullscreenHelper.exit();
        }
        VideoOverlay videoOverlayController = this.activity.nativeVideo;
        // nativeVideo is a late-initialized property, so reaching here before it is set throws.
        if (videoOverlayController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nativeVideo");
            throw null;
        }
        // When a new page begins, every native video except the one keyed "nv-fallback" is
        // stopped.
        videoOverlayController.stopAllExcept("nv-fallback");
        if (this.activity.filmMode) {
            // In filmMode the plan fetch starts now if more than 30000 ms have passed since
            // lastSafeReportMillis. Otherwise pinTask waits out the rest of that window, so 12000
            // ms elapsed gives an 18000 ms delay. Any pinTask already queued is cancelled first.
            long sinceSafe = System.currentTimeMillis() - this.activity.lastSafeReportMillis;
            Handler handler = this.activity.mainHandler;
            MainActivityTask pinTask = this.activity.pinTask;
            handler.removeCallbacks(pinTask);
            if (sinceSafe > 30000L) {
                this.activity.startPlanFetch();
            } else {
                handler.postDelayed(pinTask, 30000 - sinceSafe);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        // Only main-frame failures swap in the offline fallback; a failed image or script leaves
        // the page as it is.
        if (request.isForMainFrame()) {
            MainActivity.loadOfflineFallback(this.activity);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(errorResponse, "errorResponse");
        // Only server errors on the main frame count: a 503 loads the offline fallback, while a
        // 404 or a subresource 500 does not.
        if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
            MainActivity.loadOfflineFallback(this.activity);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        FullscreenHelper fullscreenHelper = this.activity.keyGuard;
        if (fullscreenHelper != null) {
            fullscreenHelper.exit();
        }
        // This label feeds the safe-mode check, the stored wd_reason and the reported event.
        String host = detail.didCrash() ? "renderer_crashed" : "renderer_killed";
        this.activity.rendererGone = true;
        // Stops all native video (null excludes nothing), then detaches and destroys the dead
        // WebView; any exception here is swallowed so that recovery below is still scheduled.
        try {
            VideoOverlay videoOverlayController = this.activity.nativeVideo;
            if (videoOverlayController == null) {
                Intrinsics.throwUninitializedPropertyAccessException("nativeVideo");
                throw null;
            }
            videoOverlayController.stopAllExcept(null);
            ViewParent parent = view.getParent();
            ViewGroup parent2 = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (parent2 != null) {
                parent2.removeView(view);
            }
            view.destroy();
        } catch (Exception error) {
        }
        Handler handler = this.activity.mainHandler;
        // The safe-mode path is only considered while getDeviceToken is null.
        if (this.activity.getDeviceToken == null) {
            SharedPreferences sharedPreferences = this.activity.prefs;
            if (sharedPreferences == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            }
            // Repeated renderer loss switches the app to safe mode.
            if (PlayerUtil.parseSafeMode(sharedPreferences, host)) {
                SharedPreferences sharedPreferences2 = this.activity.prefs;
                if (sharedPreferences2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                    throw null;
                }
                // commit writes synchronously, so wd_reason and wd_at are stored before
                // MainActivityTask variant 22 is posted. Returning true tells WebView the loss was
                // handled, so the app process keeps running.
                sharedPreferences2.edit().putString("wd_reason", "safe_mode: ".concat(host)).putLong("wd_at", System.currentTimeMillis()).commit();
                handler.post(new MainActivityTask(this.activity, 22));
                return true;
            }
        }
        long now = System.currentTimeMillis();
        SharedPreferences sharedPreferences3 = this.activity.prefs;
        if (sharedPreferences3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // rg_hist holds comma-separated millisecond timestamps; pieces that don't parse, including
        // the single empty piece of a missing value, are dropped.
        String stored = sharedPreferences3.getString("rg_hist", "");
        Iterable parts = StringsKt.split(stored == null ? "" : stored, new char[]{','}, false, 0);
        ArrayList arrayList = new ArrayList();
        for (Object element : parts) {
            Long longOrNull = StringsKt.toLongOrNull((String) element);
            if (longOrNull != null) {
                arrayList.add(longOrNull);
            }
        }
        // Only renderer losses from the last ten minutes count.
        ArrayList kept = new ArrayList();
        for (Object element2 : arrayList) {
            if (now - ((Number) element2).longValue() < 600000L) {
                kept.add(element2);
            }
        }
        SharedPreferences sharedPreferences4 = this.activity.prefs;
        if (sharedPreferences4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
            throw null;
        }
        // The pruned history plus the current time is stored for the next loss; a limit of -1
        // makes joinToString write every entry.
        sharedPreferences4.edit().putString("rg_hist", CollectionsKt.joinToString(CollectionsKt.plus(kept, now), ",", "", "", -1, "...", null)).apply();
        // The delay grows with the earlier losses still within ten minutes, not counting this one:
        // 0 to 2 give 0, 3 gives 30000 ms, 4 gives 120000 ms and 5 or more give 600000 ms. For
        // example, losses 1, 4 and 8 minutes ago give a kept size of 3, a 30 s wait and
        // recreate_delayed with wait_s 30.
        long wait = kept.size() < 3 ? 0L : kept.size() == 3 ? 30000L : kept.size() == 4 ? 120000L : 600000L;
        String reportEvent = wait == 0L ? "app_recreate" : "recreate_delayed";
        try {
            JSONObject obj = new JSONObject().put("reason", host).put("recent", kept.size()).put("wait_s", wait / 1000);
            Intrinsics.checkNotNullExpressionValue(obj, "put(...)");
            this.activity.reportEvent(reportEvent, obj);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // MainActivityTask variant 23 runs after that delay, or at once when the delay is 0.
        handler.postDelayed(new MainActivityTask(this.activity, 23), wait);
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null lets WebView load the resource itself. Only non-main-frame GETs to the
        // two YouTube hosts with a path under /embed/ are handed over, and only when
        // render.yt_codec is not auto.
        if (request == null) {
            return null;
        }
        if (!request.isForMainFrame() && Intrinsics.areEqual(request.getMethod(), "GET")) {
            String host = request.getUrl().getHost();
            if (host == null) {
                return null;
            }
            if (!host.equals("www.youtube-nocookie.com") && !host.equals("www.youtube.com")) {
                return null;
            }
            String path = request.getUrl().getPath();
            if (path != null && path.startsWith("/embed/") && !PlayerConfig.getSectionString("render", "yt_codec").equals("auto")) {
                try {
                    // A failure in the custom handling falls back to the normal load instead of
                    // failing the request.
                    return MainActivity.interceptRequest(this.activity, request);
                } catch (Exception ex) {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Navigations inside frames are never overridden; only top-level ones are checked against
        // isAllowedUrl.
        if (!request.isForMainFrame()) {
            return false;
        }
        Uri uri = request.getUrl();
        Intrinsics.checkNotNull(uri);
        MainActivity mainActivity = MainActivity.currentActivity;
        boolean allowed = MainActivity.isAllowedUrl(uri);
        if (!allowed) {
            JSONObject obj = new JSONObject();
            String host = uri.getHost();
            if (host == null) {
                host = "";
            }
            try {
                // The reported host is cut to its first 80 characters, and a URL without a host
                // reports an empty string.
                JSONObject jsonObjectPut = obj.put("host", StringsKt.take(host, 80));
                Intrinsics.checkNotNullExpressionValue(jsonObjectPut, "put(...)");
                this.activity.reportEvent("nav_blocked", jsonObjectPut);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // Returning true cancels the blocked navigation; an allowed one returns false and WebView
        // loads it.
        return !allowed;
    }
}
