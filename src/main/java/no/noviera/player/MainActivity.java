package no.noviera.player;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.overlay.ActivityActions;
import app.overlay.ActivityTask;
import app.overlay.AppStartTelemetry;
import app.overlay.AppWebViewClient;
import app.overlay.BackgroundTask;
import app.overlay.BannerView;
import app.overlay.ChannelOverlay;
import app.overlay.CrashRestartHandler;
import app.overlay.FrameChecker;
import app.overlay.FullscreenHelper;
import app.overlay.GreetingOverlay;
import app.overlay.HintKind;
import app.overlay.JsBridge;
import app.overlay.ListItem;
import app.overlay.MainActivityTask;
import app.overlay.MainActivityTask3;
import app.overlay.MenuItem;
import app.overlay.NativeYoutubeHandoff;
import app.overlay.NativeYoutubeRegionSession;
import app.overlay.OverlayLayout;
import app.overlay.OverlayMenu;
import app.overlay.OverlayUi;
import app.overlay.PageSwitchAction;
import app.overlay.PixelCopyCallback;
import app.overlay.PlaybackMode2;
import app.overlay.PlayerConfig;
import app.overlay.PlayerHelper;
import app.overlay.PlayerTask;
import app.overlay.PlayerTask3;
import app.overlay.PlayerUtil;
import app.overlay.PlayerWebChromeClient;
import app.overlay.RequestState;
import app.overlay.ResultCallback;
import app.overlay.SafeModeAction;
import app.overlay.SelectionAction;
import app.overlay.ScheduledTask;
import app.overlay.ScreenTask;
import app.overlay.ScrollResetListener;
import app.overlay.StartupStep;
import app.overlay.SurfaceLockCallback;
import app.overlay.SystemLogTask;
import app.overlay.TaskRunner;
import app.overlay.TemplateLabSupport;
import app.overlay.TitledList;
import app.overlay.VideoOverlay;
import app.overlay.ViewAnimationListener;
import app.overlay.VirtualScreen;
import app.overlay.WindowCaptureAction;
import app.overlay.WheelMenuView;
import app.overlay.BleSetup;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's start: hosts the player page in a WebView over native overlays and owns the state
 * the bridge, the watchdogs and the menus share. The page gets the bridge key as the query
 * parameter k of its URL and finds the bridge as window.NvBridge.
 */
public class MainActivity extends Activity {
    /** Name of the JavaScript interface the page calls. */
    public static final String BRIDGE_NAME = "NvBridge";

    public static MainActivity Companion;
    public static volatile MainActivity currentActivity;
    public static MainActivity instance;
    public static String baseUrl = "";

    /** Per-instance secret the page must pass to every bridge call. */
    public final String bridgeKey = newKey();

    public SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler handler = mainHandler;
    public WebView webView;
    public WebView web;
    public OverlayLayout rootView;
    /** The page's frame in rootView: what the page is made of, turned and mirrored as the screen is. */
    public OverlayLayout pageFrame;
    public View fullHdFrame;
    public boolean fullHd;
    public VirtualScreen virtualScreen;
    public ChannelOverlay channels;
    public VideoOverlay nativeVideo;
    public FullscreenHelper keyGuard;
    public NativeYoutubeRegionSession regionSession;
    public NativeYoutubeRegionSession openConnection;
    public NativeYoutubeHandoff hideOverlay;
    public GreetingOverlay greeting;
    public OverlayMenu panel;
    public WheelMenuView wheel;
    public boolean playerReady;
    public boolean filmMode;
    public boolean filmPlayerActive;
    public boolean menuOpen;
    public Runnable filmEndTask = new Runnable() { public void run() { filmPlayerActive = false; } };
    public Runnable safeModeTask = new Runnable() { public void run() { pendingLaunch = null; exitSafeMode("timeout"); } };
    public FrameLayout fallbackOverlay;
    public FrameLayout offlineOverlay;
    public String pendingLaunch;
    public PlaybackMode2 playerMode = PlaybackMode2.WEB;
    public boolean stopped;
    public boolean onTurnDone;
    public RequestState enterSafeMode = new RequestState();
    public FrameLayout dp;
    public View progressBar;
    public long getPanel;
    public View activeOverlay;
    public boolean interceptRequest;
    public boolean rendererGone;
    public boolean getRootLayer;
    public Runnable retryTask = new MainActivityTask3(this, 18)::invoke;
    public int clearDeviceToken;
    public MainActivityTask afterRenderTask = new MainActivityTask(this, 27);
    public MainActivityTask pinTask = new MainActivityTask(this, 28);
    public long lastSafeReportMillis;
    public Object getDeviceToken;
    public FrameChecker adHelper = new FrameChecker();
    public final ArrayList<Long> loadUrl = new ArrayList<>();
    public long buildChannelItem;
    public long hasNetwork;
    public long openFilmMenu;
    public boolean setOverlayProgress;
    public long lastScreenSleepMillis;
    public boolean menuMessage;
    public String lastMessage;
    public long frameIndex;
    public long frameAtMillis;
    public Object pendingAction;
    public boolean awake = true;
    public FrameLayout sleepOverlay;
    public Runnable sleepCheck = new Runnable() { public void run() { checkSleep(); } };
    public Runnable freezeCheck = new Runnable() { public void run() { checkFreeze(); } };
    public Runnable pairingCheck = new Runnable() { public void run() { checkPairing(); } };
    public int unpairedCount;
    public int lastLayoutIndex = -1;
    public int savedLayoutIndex = -1;
    public Bitmap barBitmap;
    public final NowPlaying nowPlaying = new NowPlaying();
    public BannerView banner;
    public int position = -1;
    public Boolean mirrored;
    public long startedAt;
    public View activeNotice;
    public View dimView;
    public Object session;
    public boolean turning;
    public float turnProgress;
    public long pausedAt;

    /** The item the screen shows now. */
    public static final class NowPlaying {
        public ListItem current;
    }

    /** A JSON object of key/value pairs (JSONObject.put declares a checked exception). */
    public static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    // ---- lifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("noviera", 0);
        PlayerConfig.loadConfig(this);
        for (ListItem item : PlayerConfig.getChannels()) {
            if (item.id == PlayerConfig.getSection("channels").optInt("current")) {
                nowPlaying.current = item;
            }
        }
        baseUrl = baseUrl();
        currentActivity = this;
        instance = this;
        Companion = this;
        startedAt = System.currentTimeMillis();
        enterSafeMode.id = SystemClock.uptimeMillis();
        Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(prefs, getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));
        String token = getDeviceToken();
        String startReason = getIntent().getStringExtra("start_reason");
        if (token != null) {
            String wdReason = prefs.getString("wd_reason", null);
            new Thread(new AppStartTelemetry(wdReason, prefs.getLong("wd_at", 0L), prefs.getInt("wd_count", 0),
                    startReason == null ? "launch" : startReason, Settings.canDrawOverlays(this), this, token)).start();
            if (wdReason != null) {
                prefs.edit().remove("wd_reason").apply();
            }
        }

        // Views: the root, an optional 1920x1080 virtual screen, the background surface and the page.
        rootView = new OverlayLayout(this);
        rootView.setBackgroundColor(PlayerConfig.parseAppearanceColor("bg", "#0B1220"));
        setContentView(rootView);
        if (PlayerConfig.getSection("look").optString("lang", "").equals("ar")) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        pageFrame = new OverlayLayout(this);
        rootView.addView(pageFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout container = pageFrame;
        if (PlayerConfig.getSection("render").optBoolean("full_hd", false)) {
            fullHd = true;
            try {
                virtualScreen = new VirtualScreen(this, pageFrame);
                VirtualScreen.Companion.startPresentation(virtualScreen);
                container = virtualScreen.getContent();
                fullHdFrame = container;
            } catch (Exception e) {
                virtualScreen = null;
                container = pageFrame;
            }
        }
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceLockCallback(surface, this));
        rootView.addView(surface, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        web = new WebView(this);
        webView = web;
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setWebViewClient(new AppWebViewClient(this));
        web.setWebChromeClient(new PlayerWebChromeClient(this));
        web.addJavascriptInterface(new JsBridge(this), BRIDGE_NAME);
        web.setOnScrollChangeListener(new ScrollResetListener());
        container.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        keyGuard = new FullscreenHelper(container, web, getWindow(), new MainActivityTask3(this, 21));
        nativeVideo = new VideoOverlay(container, web, mainHandler, new MainActivityTask3(this, 19));

        showSplash();
        channels = new ChannelOverlay(this, rootView, mainHandler, new MainActivityTask3(this, 13),
                new MainActivityTask3(this, 14), new MainActivityTask3(this, 15, false), new MainActivityTask3(this, 16));
        regionSession = new NativeYoutubeRegionSession(this, prefs, mainHandler, s -> Unit.INSTANCE,
                new MainActivityTask3(this, 20, false), new MainActivityTask3(this, 6), new MainActivityTask3(this, 7),
                new MainActivityTask3(this, 8), new MainActivityTask3(this, 9));
        openConnection = regionSession;
        hideOverlay = new NativeYoutubeHandoff(this, prefs, mainHandler);
        if (token != null) {
            greeting = new GreetingOverlay(pageFrame, baseUrl(), token);
            greeting.handler.post(new ScreenTask(greeting, 4));
            greeting.scheduler.scheduleWithFixedDelay(new ScreenTask(greeting, 5), 0L, 1L, TimeUnit.SECONDS);
        }
        banner = new BannerView(this);
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bar.setMargins(dp(24), dp(16), dp(24), 0);
        pageFrame.addView(banner, bar);
        String logo = PlayerConfig.getSectionString("look", "bar_logo");
        if (!logo.isEmpty() && !logo.equals(prefs.getString("bar_logo", ""))) {
            new Thread(new BackgroundTask(this, logo, new File(getFilesDir(), BannerView.LOGO_FILE), 1)).start();
        }
        layoutScreen();
        mainHandler.post(new TaskRunner(this, null, 5));

        BleSetup.INSTANCE.initialize(this, "", message -> {
            Log.i("noviera", message);
            return Unit.INSTANCE;
        });
        Thread logWatch = new Thread(new SystemLogTask(0), "gpu-log");
        logWatch.setDaemon(true);
        logWatch.start();
        mainHandler.postDelayed(freezeCheck, 10000L);
        mainHandler.postDelayed(pairingCheck, 5000L);
        if (prefs.getLong("sleep_until", 0L) > System.currentTimeMillis()) {
            new ActivityActions(this, 1).invoke(prefs.getLong("sleep_until", 0L));
        }

        web.loadUrl(pageUrl());
        if (token != null) {
            TemplateLabSupport.fetchPackage(this, baseUrl(), token, 0L, playerMode, new ResultCallback(this, token, 0));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String reason = intent.getStringExtra("start_reason");
        if (reason != null) {
            reportEvent("app_front", json("reason", reason));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        onTurnDone = true;
        new MainActivityTask3(this, 3).invoke();
        if (pausedAt != 0L) {
            mainHandler.post(new ScheduledTask(this, (System.currentTimeMillis() - pausedAt) / 1000L, 1));
            pausedAt = 0L;
        }
        if (regionSession != null && (prefs.getBoolean("region_active", false) || prefs.getBoolean("region_audio_muted", false))) {
            regionSession.recoverRegionState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        onTurnDone = false;
        pausedAt = System.currentTimeMillis();
        try {
            web.evaluateJavascript("window.nvAppPause&&window.nvAppPause()", null);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        enterSafeMode.active = false;
        enterSafeMode.cancelled = true;
        if (nativeVideo != null) {
            nativeVideo.stopAllExcept(null);
        }
        if (virtualScreen != null) {
            virtualScreen.release();
        }
        if (greeting != null) {
            greeting.destroy();
        }
        if (currentActivity == this) {
            currentActivity = null;
            instance = null;
            Companion = null;
        }
        super.onDestroy();
    }

    /** The film player ended (20055: the film is blocked): the page takes over again. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TemplateLabSupport.REQUEST_LAB && filmPlayerActive) {
            filmPlayerActive = false;
            if (resultCode == 20055) {
                sendEvent("film_blocked", new JSONObject());
            }
            reloadPage();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (wheel != null && wheel.handleKey(event)) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && Boolean.TRUE.equals(new ActivityActions(this, 3).invoke(event.getKeyCode()))) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        new MainActivityTask3(this, 17).invoke();
    }

    // ---- server, page and bridge ----

    public static String baseUrl() {
        return PlayerConfig.getServer("https://player.example");
    }

    public static String apiBase() {
        return baseUrl();
    }

    /** The player page with the bridge key as query parameter k. */
    public String pageUrl() {
        return baseUrl() + "/app?k=" + Uri.encode(bridgeKey);
    }

    public static boolean isKeyValid(MainActivity activity, String k) {
        if (activity == null || k == null) {
            return false;
        }
        return MessageDigest.isEqual(activity.bridgeKey.getBytes(StandardCharsets.UTF_8), k.getBytes(StandardCharsets.UTF_8));
    }

    private static String newKey() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static boolean isAllowedUrl(Uri uri) {
        String scheme = uri.getScheme();
        if ("about".equals(scheme) || "data".equals(scheme)) {
            return true;
        }
        String host = uri.getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(baseUrl()).getHost());
    }

    public HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String token = getDeviceToken();
        if (token != null) {
            connection.setRequestProperty("X-Noviera-Token", token);
        }
        return connection;
    }

    public String getDeviceToken() {
        String token = prefs.getString("device_token", null);
        return token == null || token.isEmpty() ? null : token;
    }

    public void clearDeviceToken() {
        prefs.edit().remove("device_token").apply();
    }

    public void unpair() {
        clearDeviceToken();
        session = null;
        reloadPage();
    }

    public void reloadPage() {
        mainHandler.removeCallbacks(retryTask);
        getRootLayer = false;
        if (rendererGone) {
            recreate();
            return;
        }
        web.loadUrl(pageUrl());
    }

    public static void loadOfflineFallback(MainActivity a) {
        a.getRootLayer = true;
        a.clearDeviceToken++;
        if (a.offlineOverlay == null) {
            FrameLayout box = new FrameLayout(a);
            box.setBackgroundColor(PlayerConfig.parseAppearanceColor("bg", "#0B1220"));
            TextView text = new TextView(a);
            String loading = PlayerConfig.getAppearanceString("loading");
            text.setText(loading.isEmpty() ? "Waiting for the network…" : loading);
            text.setTextColor(Color.argb(200, 255, 255, 255));
            text.setTextSize(20f);
            text.setGravity(Gravity.CENTER);
            box.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            a.rootView.addView(box, PlayerHelper.layoutForRotation(box, a));
            a.offlineOverlay = box;
        }
        // Retries after 5 s, doubling up to a minute.
        long delay = Math.min(60000L, 5000L << Math.min(a.clearDeviceToken - 1, 4));
        a.mainHandler.removeCallbacks(a.retryTask);
        a.mainHandler.postDelayed(a.retryTask, delay);
    }

    public void removeFallbackOverlay() {
        if (offlineOverlay != null) {
            rootView.removeView(offlineOverlay);
            offlineOverlay = null;
        }
    }

    /** Fault entry point: reports the fault, then reloads the page (hard: recreates the activity). */
    public void offlineFallbackShown(String reason, boolean hard) {
        reportEvent("player_fault", json("reason", reason, "hard", hard));
        prefs.edit().putString("wd_reason", reason).putLong("wd_at", System.currentTimeMillis()).apply();
        hasNetwork = 0L;
        openFilmMenu = 0L;
        adHelper = new FrameChecker();
        if (PlayerUtil.parseSafeMode(prefs, reason)) {
            prefs.edit().putString("wd_reason", "safe_mode: " + reason).commit();
            enterSafeMode(reason);
            return;
        }
        if (hard) {
            interceptRequest = true;
        }
        // Restarts the process; while this one still runs after 3 s the restart was blocked.
        startActivity(new Intent(this, RestartActivity.class)
                .putExtra("player_pid", android.os.Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mainHandler.postDelayed(new ActivityTask(this, reason, 0), 3000L);
    }

    public void handleFault(String reason, boolean hard) {
        offlineFallbackShown(reason, hard);
    }

    /** Steers YouTube embeds to the configured codec by hiding the other codecs from the player. */
    public static WebResourceResponse interceptRequest(MainActivity a, WebResourceRequest request) throws IOException {
        String codec = PlayerConfig.getSectionString("render", "yt_codec");
        HttpURLConnection c = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
        for (Map.Entry<String, String> h : request.getRequestHeaders().entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        if (c.getResponseCode() != 200) {
            c.disconnect();
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        c.disconnect();
        String drop = codec.equals("vp9") ? "avc1|av01" : codec.equals("av1") ? "avc1|vp9|vp09" : "vp9|vp09|av01";
        String script = "<script>(function(){var r=/" + drop + "/;if(window.MediaSource){var f=MediaSource.isTypeSupported;"
                + "MediaSource.isTypeSupported=function(t){return r.test(t)?false:f.call(MediaSource,t)}}})();</script>";
        String html = out.toString("UTF-8");
        int head = html.indexOf("<head>");
        html = head < 0 ? script + html : html.substring(0, head + 6) + script + html.substring(head + 6);
        return new WebResourceResponse("text/html", "utf-8", new java.io.ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- splash ----

    public void showSplash() {
        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(PlayerConfig.parseAppearanceColor("bg", "#0B1220"));
        splash.setClickable(true);
        progressBar = new View(this);
        progressBar.setBackgroundColor(PlayerConfig.parseAppearanceColor("accent", "#22C55E"));
        progressBar.setPivotX(0f);
        progressBar.setScaleX(0.05f);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(dp(240), dp(4), Gravity.CENTER);
        splash.addView(progressBar, barParams);
        pageFrame.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dp = splash;
        getPanel = System.currentTimeMillis();
    }

    public void setOverlayProgress(float progress) {
        if (dp != null && progressBar != null) {
            progressBar.setScaleX(Math.max(0.05f, Math.min(1f, progress)));
        }
    }

    public int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- telemetry ----

    public void sendEvent(String type, JSONObject meta) {
        String token = getDeviceToken();
        if (token != null) {
            new Thread(new PlayerTask(token, type, meta, null, 0)).start();
        }
    }

    public void reportEvent(String type, JSONObject meta) {
        sendEvent(type, meta);
    }

    public void logEvent(String type, JSONObject meta) {
        sendEvent(type, meta);
    }

    public void recordEvent(String type, JSONObject meta) {
        sendEvent(type, meta);
    }

    public JSONObject displayInfo() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        JSONObject o = json("width", m.widthPixels, "height", m.heightPixels, "density", (double) m.density,
                "render_mode", fullHdFrame != null ? "full_hd" : "window");
        try {
            o.put("refresh_hz", (double) getWindowManager().getDefaultDisplay().getRefreshRate());
        } catch (Exception e) {
        }
        return o;
    }

    public JSONObject adHelper() {
        return json("app", "2.0.9", "display", displayInfo(), "position", position);
    }

    // ---- watchdogs ----

    /** Every 5 s a 160x90 copy of the window goes to the freeze check (PlayerTask3 kind 2). */
    public void checkFreeze() {
        mainHandler.postDelayed(freezeCheck, 5000L);
        if (stopped || !onTurnDone || isFinishing()) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        PlayerTask3 check = new PlayerTask3(this, bmp, 2);
        try {
            PixelCopy.request(getWindow(), bmp, result -> check.invoke(result), mainHandler);
        } catch (Exception e) {
            check.invoke(PixelCopy.ERROR_UNKNOWN);
        }
    }

    /** Asks the server every 10 min whether this screen is still paired. */
    public void checkPairing() {
        mainHandler.postDelayed(pairingCheck, 600000L);
        if (getDeviceToken() != null) {
            new Thread(new TaskRunner(this, new ActivityActions(this, 6), 4)).start();
        }
    }

    public static int channelChangeMillis(String key, int def, int min, int max) {
        int value = PlayerConfig.getSection("watchdog").optInt(key, def);
        return Math.max(min, Math.min(max, value));
    }

    public void restartPlayerAfterCacheClear(String reason) {
        sendEvent("app_restart", json("reason", reason));
        try {
            web.clearCache(true);
        } catch (Exception e) {
        }
        startActivity(new Intent(this, RestartActivity.class)
                .putExtra("player_pid", android.os.Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void relaunch(String reason) {
        prefs.edit().putString("wd_reason", reason).putLong("wd_at", System.currentTimeMillis()).commit();
        recreate();
    }

    // ---- safe mode ----

    public void enterSafeMode(String why) {
        int layout = PlayerConfig.getSection("safe_mode").optInt("current", PlayerConfig.getSection("channels").optInt("current", 0));
        if (prefs.getInt("safe_layout", 0) == 0) {
            prefs.edit().putInt("safe_layout", layout == 0 ? -1 : layout).putString("safe_reason", why)
                    .putLong("safe_at", System.currentTimeMillis())
                    .putInt("safe_seq", PlayerConfig.getSection("safe_mode").optInt("seq", 0)).commit();
        }
        new SafeModeAction(this, nowPlaying.current != null ? titleFor(nowPlaying.current) : String.valueOf(layout), 0).invoke();
        int minutes = Math.max(2, Math.min(60, PlayerConfig.getSection("safe_mode").optInt("minutes", 10)));
        mainHandler.removeCallbacks(safeModeTask);
        mainHandler.postDelayed(safeModeTask, minutes * 60000L);
    }

    public void leaveSafeMode() {
        pendingLaunch = null;
        exitSafeMode("server");
    }

    public void exitSafeMode(String why) {
        clearSafeMode(why);
        hideOverlay(false);
        reloadPage();
        String token = getDeviceToken();
        if (token != null) {
            TemplateLabSupport.fetchPackage(this, baseUrl(), token, 0L, playerMode, new ResultCallback(this, token, 4));
        }
    }

    private void clearSafeMode(String why) {
        int layout = prefs.getInt("safe_layout", 0);
        if (layout != 0) {
            sendEvent("safe_mode_exit", json("layout", layout, "why", why));
        }
        prefs.edit().remove("safe_layout").remove("safe_reason").remove("safe_at").remove("safe_seq")
                .remove("safe_failures").remove("safe_reported").remove("safe_hist").commit();
        mainHandler.removeCallbacks(safeModeTask);
        if (fallbackOverlay != null) {
            rootView.removeView(fallbackOverlay);
            fallbackOverlay = null;
        }
    }

    /** "Choose a layout" on the safe screen: leaves safe mode and opens the layout choice, the wheel's layouts. */
    public void resetPlayback(Object unused) {
        clearSafeMode("choose");
        openWheel();
    }

    public void openLayout(String layout) {
        pendingLaunch = layout;
        exitSafeMode("layout");
    }

    // ---- menus, keys, sleep ----

    public OverlayMenu getPanel() {
        if (panel == null) {
            panel = (OverlayMenu) new MainActivityTask3(this, 5).invoke();
        }
        return panel;
    }

    /** Closes the open panel and screen menu; plain=true also resumes the page. */
    public void hideOverlay(boolean plain) {
        if (panel != null && panel.overlayView != null) {
            panel.dismiss(false, false);
        }
        if (channels != null && channels.screenView != null) {
            channels.clearScreen();
        }
        if (wheel != null) {
            mainHandler.post(new BackgroundTask(null, this, wheel));
            wheel = null;
        }
        setMenuVisible(false);
        if (plain) {
            new MainActivityTask3(this, 3).invoke();
        }
    }

    public void setMenuVisible(boolean visible) {
        menuOpen = visible;
    }

    public void handleResult(String result) {
        sendEvent("menu_result", json("result", result));
        if (result.equals("reboot_refused")) {
            restartPlayerAfterCacheClear(result);
        }
    }

    /** Opens the app of a package picked in a menu. */
    public void lastScreenSleepMillis(String pkg) {
        Intent launch = getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
        if (launch == null) {
            launch = getPackageManager().getLaunchIntentForPackage(pkg);
        }
        if (launch != null) {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Central remote-key handler; returns Boolean.TRUE when the key is consumed. */
    public static Object handleKey(MainActivity a, int keyCode) {
        if (!a.awake) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                a.wake();
            }
            return Boolean.TRUE;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS) {
            if (a.panel != null && a.panel.overlayView != null) {
                a.hideOverlay(true);
            } else if (a.getPanel().isEnabled()) {
                new MainActivityTask3(a, 24).invoke();
            } else {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        // OK on the page (no menu, PIN pad or safe screen holds the focus) opens the orbit wheel.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_BUTTON_A) && (a.getCurrentFocus() == null || a.getCurrentFocus() == a.web)) {
            a.openWheel();
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /** The orbit wheel, the main remote menu: the layouts, the screen position and the app menu's items; it opens on the last layout picked. */
    public void openWheel() {
        hideOverlay(false);
        OverlayMenu menu = getPanel();
        String[][] names = {{"diag", "Diagnostics", "diag"}, {"restart", "Restart app", "restart"}, {"reboot", menu.rebootLabel(), "power"},
                {"sleep", "Screen sleep", "moon"}, {"support", "Support", "qr"}, {"adb", "Enable ADB", "gear"}, {"about", "About", "info"}};
        ArrayList<MenuItem> options = new ArrayList<>();
        for (String[] n : names) {
            if (menu.visibleItems().contains(n[0])) {
                String label = OverlayMenu.menuMessage(n[0], n[1]);
                options.add(new MenuItem(label, "", n[2], false, null, "", 0, null, 0, "", () -> {
                    hideOverlay(false);
                    menu.runAction(n[0], label);
                    return Unit.INSTANCE;
                }));
            }
        }
        ArrayList<MenuItem> screen = new ArrayList<>();
        screen.add(new MenuItem("Screen position", "", "screen", false, null, "", 0, null, 0, "", () -> new MainActivityTask3(this, 23).invoke()));
        ArrayList<MenuItem> layouts = new ArrayList<>();
        for (ListItem item : PlayerConfig.getChannels()) {
            boolean current = nowPlaying.current != null && nowPlaying.current.id == item.id;
            layouts.add(new MenuItem(item.name, current ? OverlayMenu.menuMessage("ow_current", "On screen") : item.group, item.split ? "split" : "layout", current, null, "", 0, null, 0,
                    item.label, new PageSwitchAction(false, this, new SelectionAction(this, 0, layouts.size()), item)::invoke));
        }
        ArrayList<TitledList> groups = new ArrayList<>(Arrays.asList(new TitledList("Layouts", layouts, "", "layout"), new TitledList("Screen", screen, "", "screen")));
        if (menu.isEnabled()) {
            groups.add(new TitledList(OverlayMenu.menuMessage("title", "Options"), options, "", "gear"));
        }
        wheel = new WheelMenuView(this, groups, lastLayoutIndex, savedLayoutIndex, PlayerUtil.isDarkTheme(), PlayerConfig.parseAppearanceColor("accent", "#22C55E"),
                Arrays.asList(OverlayUi.menuText("ow_choose", "Choose"), OverlayUi.menuText("orbit_select", "Select"), OverlayUi.menuText("close", "Close")),
                -1, 0, () -> {
                    hideOverlay(true);
                    return Unit.INSTANCE;
                });
        rootView.addView(wheel, PlayerHelper.layoutForRotation(wheel, this));
        setMenuVisible(true);
        ValueAnimator grow = ValueAnimator.ofFloat(0f, 1f);
        grow.addUpdateListener(new ViewAnimationListener(wheel, 1));
        grow.start();
        mainHandler.post(new BackgroundTask(this, rootView, wheel, 0));
    }

    /** Handles back; true while something other than the page still owns the screen. */
    public static Boolean handleBackPress(MainActivity a) {
        if (!a.awake) {
            a.wake();
            return Boolean.TRUE;
        }
        if (a.panel != null && a.panel.overlayView != null) {
            a.panel.dismiss(true, true);
            return Boolean.TRUE;
        }
        if (a.channels != null && a.channels.screenView != null) {
            a.hideOverlay(true);
            return Boolean.TRUE;
        }
        return Boolean.valueOf(a.fallbackOverlay != null);
    }

    public void checkSleep() {
        long until = prefs.getLong("sleep_until", 0L);
        long now = System.currentTimeMillis();
        if (awake) {
            return;
        }
        if (until != Long.MAX_VALUE && until <= now) {
            wake();
            return;
        }
        mainHandler.postDelayed(sleepCheck, until == Long.MAX_VALUE ? 60000L : Math.max(1000L, Math.min(until - now, 60000L)));
    }

    public void wake() {
        awake = true;
        prefs.edit().remove("sleep_until").apply();
        mainHandler.removeCallbacks(sleepCheck);
        if (sleepOverlay != null) {
            rootView.removeView(sleepOverlay);
            sleepOverlay = null;
        }
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(attributes);
        new MainActivityTask3(this, 3).invoke();
    }

    // ---- film mode ----

    public void startPlanFetch() {
        lastSafeReportMillis = System.currentTimeMillis();
        mainHandler.removeCallbacks(pinTask);
        String token = getDeviceToken();
        if (token != null) {
            TemplateLabSupport.fetchPackage(this, baseUrl(), token, 0L, playerMode, new ResultCallback(this, token, 3));
        }
    }

    /** Applies a PLAY / WEB / INCOMPATIBLE result of the package fetch. */
    public static void showPlayerMode(MainActivity a, PlaybackMode2 mode, String token) {
        PlaybackMode2 previous = a.playerMode;
        a.playerMode = mode;
        if (mode == PlaybackMode2.PLAY) {
            // PLAY comes from TemplateLabSupport.startTemplateLab, which has opened the lab already.
            a.filmPlayerActive = true;
            a.filmMode = false;
            return;
        }
        a.filmPlayerActive = false;
        a.filmMode = mode == PlaybackMode2.INCOMPATIBLE;
        if (previous != mode) {
            a.reloadPage();
        }
    }

    /** Applies a fetch result after a channel or screen switch; a non-film result names its reason to the page. */
    public void currentUrl(PlaybackMode2 mode, String token, String reason) {
        playerMode = mode;
        if (mode == PlaybackMode2.PLAY) {
            return;
        }
        filmPlayerActive = false;
        filmMode = false;
        sendEvent("film_unavailable", json("reason", reason));
        getRootLayer = false;
        web.loadUrl(pageUrl() + "&reason=" + Uri.encode(reason));
    }

    public void startFilm(String token) {
        filmPlayerActive = true;
        filmMode = false;
        TemplateLabSupport.startTemplateLab(this, new ResultCallback(this, token, 0));
    }

    // ---- screen position, boxes, transitions ----

    public void layoutScreen() {
        pageFrame.setLayoutParams(PlayerHelper.layoutForRotation(pageFrame, this));
        position = PlayerHelper.getScreenTurn();
        mirrored = PlayerConfig.getSection("screen").optBoolean("mirror", false);
    }

    public void layoutChannels() {
        if (channels != null && channels.screenView != null) {
            channels.screenView.requestLayout();
        }
    }

    public void layoutOverlays() {
        rootView.requestLayout();
    }

    public String titleFor(ListItem item) {
        return item.label != null && !item.label.isEmpty() ? item.label : item.name;
    }

    /** A centred notice box; MainActivityTask 13 removes a turn box. */
    public void showBox(String title, StartupStep kind, HintKind tone, String message) {
        if (activeNotice != null) {
            rootView.removeView(activeNotice);
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(28), dp(20), dp(28), dp(20));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(235, 17, 24, 39));
        bg.setCornerRadius(dp(20));
        box.setBackground(bg);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(tone == HintKind.WARN ? Color.rgb(251, 191, 36) : Color.WHITE);
        t.setTextSize(22f);
        box.addView(t);
        if (message != null && !message.isEmpty()) {
            TextView m = new TextView(this);
            m.setText(message);
            m.setTextColor(Color.argb(200, 255, 255, 255));
            m.setTextSize(16f);
            box.addView(m);
        }
        box.setRotation(pageFrame.getRotation());
        box.setScaleX(pageFrame.getScaleX());
        rootView.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        activeNotice = box;
    }

    public void removeBox() {
        if (activeNotice != null) {
            rootView.removeView(activeNotice);
            activeNotice = null;
        }
        prefs.edit().remove("box_next").apply();
    }

    public void setDim(float amount) {
        if (dimView == null) {
            dimView = new View(this);
            dimView.setBackgroundColor(Color.BLACK);
            rootView.addView(dimView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        dimView.setAlpha(amount);
        dimView.setVisibility(amount > 0f ? View.VISIBLE : View.GONE);
    }

    /** Channel switch: shows the new item's name, turns the screen when needed and lays it out again. */
    public static void turnScreen(MainActivity a, int turn, int mount, String transName, String itemName) {
        long duration = turn == mount ? 1200L : 2200L;
        a.showBox(transName == null || transName.isEmpty() ? itemName : transName, StartupStep.SWITCH, HintKind.DET,
                transName == null || transName.isEmpty() ? "" : itemName);
        if (turn != mount) {
            a.turning = true;
            PlayerHelper.setSystemRotation(a, ((turn - mount) % 360 + 360) % 360);
        }
        a.layoutScreen();
        a.mainHandler.postDelayed(new MainActivityTask(a, 13), duration);
    }

    // ---- screenshots and branding ----

    /** Copies the window into a bitmap of at most maxSize px and uploads it. */
    public void takeScreenshotAsync(int maxSize, String scene) {
        View decor = getWindow().getDecorView();
        int w = Math.max(1, decor.getWidth());
        int h = Math.max(1, decor.getHeight());
        float scale = Math.min(1f, maxSize / (float) Math.max(w, h));
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), Bitmap.Config.ARGB_8888);
        String token = getDeviceToken();
        PixelCopyCallback upload = new PixelCopyCallback(0, bmp, token == null ? "" : token, scene, this);
        WindowCaptureAction capture = new WindowCaptureAction(false, this, upload, bmp);
        try {
            PixelCopy.request(getWindow(), bmp, result -> capture.invoke(result), mainHandler);
        } catch (Exception e) {
            capture.invoke(PixelCopy.ERROR_UNKNOWN);
        }
    }

    /** Crops the transparent margin of a logo into a new bitmap; null when nothing is visible. */
    public static Bitmap cropBitmap(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Color.alpha(px[y * w + x]) > 8) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(right - left + 1, bottom - top + 1, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, -left, -top, null);
        return out;
    }
}
