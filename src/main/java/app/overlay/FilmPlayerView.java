/*
 * Renders a film playlist full-screen on a SurfaceView, one frame per Choreographer callback.
 * startPlayback builds a RenderHost: a network film through startFilm, a sample SceneController,
 * or an asset ScenePlaylist. scheduleFrame then drives doFrame, which calls drawFrame; a playlist
 * with a sequencer is handed on to drawMotion. Scenes are swapped through pendingScene only at
 * scene boundaries, and integration and showcase slots are opened and closed there, with reports
 * queued to a file and flushed on a single report executor. A frame watchdog, PixelCopy captures
 * and onHealthFault share health state persisted in shared preferences, and shutdown saves a
 * resume position for the next startPlayback.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Result.Failure;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import b.DirTask;
import kotlin.collections.EmptyList;
import kotlin.collections.SetsKt;

import app.layout.AssetSceneLoader;
import app.layout.AssetStore;

import no.noviera.player.RestartActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.collections.MapsKt;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function0;

public final class FilmPlayerView extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback {

    /**
     * Static, so it is shared by every instance in the process. startPlayback flips it under the
     * class lock, which lets the fault-guard thread start at most once per process.
     */
    public static volatile boolean faultGuardArmed;

    /**
     * Set by startPlayback when the player starts. shutdown and stopServices clear it only if it
     * still points at this instance, so a newer player is not unregistered by an older one.
     */
    public static volatile FilmPlayerView activePlayer;

    /**
     * Created in startPlayback. Until then logLine writes nothing, because it skips a null file.
     */
    public File logFile;

    /**
     * One-shot callback. drawFrame and drawMotion clear it before posting it, so it fires once
     * after about 400 ms of playback and more than three frames.
     */
    public volatile Function0 onFirstScene;

    /**
     * sampleCount is the write cursor into the 900-entry frame and draw ring buffers and is reset
     * after each stats line. A prevFrameNanos of 0 means there is no previous frame, so no
     * interval is recorded for the first one. Intervals above 34, 50 and 100 ms feed jankCount,
     * slow50Count and slow100Count.
     */
    public int sampleCount;
    public long prevFrameNanos;
    public long lastStatsNanos;
    public long frameTotal;
    public long jankCount;
    public float maxFrameMs;
    public int slow50Count;
    public int slow100Count;

    /**
     * Display rotation applied when drawing: 0, 90, 180 or 270 degrees, chosen in doFrame. getBufW
     * and getBufH use it to decide whether the surface buffer is swapped to portrait.
     */
    public volatile int quarter;

    /**
     * Invoked from doFrame whenever the logical canvas size or the rotation changes, after the
     * buffer size has been updated.
     */
    public Function0 onCanvasChanged;

    public GreetingOverlay catalogOverlay;

    public boolean overlayEnabled;

    /**
     * Holds the base URL and token for the catalog overlay. It is null for local or frozen-time
     * films, and attachCatalog does nothing while it is null.
     */
    public Pair overlaySpec;

    /**
     * Set by shutdown. doFrame and captureFrame stop working once it is set.
     */
    public volatile boolean released;

    public Function0 onFirstFrame;

    /**
     * Guards onFirstFrame so it fires only once, for the first posted frame that had both a scene
     * and a request.
     */
    public boolean firstFrameSent;

    /**
     * The host being drawn. drawFrame and drawMotion replace it when a pending scene is swapped
     * in.
     */
    public RenderHost currentScene;

    /**
     * Film time in milliseconds at filmStartNanos. toFilmMs adds it to the elapsed time, which
     * lets a resume or a package swap continue mid-film.
     */
    public float timeOffsetMs;

    /**
     * A replacement host waiting to be shown. It is consumed only at a safe point: a step change
     * in drawFrame, or a moment without a transition in drawMotion.
     */
    public volatile RenderHost pendingScene;

    /**
     * compareAndSet clears the slot only if it still holds the instance that was read. A newer
     * scene stored in the meantime is therefore kept for the next swap.
     */
    private static final AtomicReferenceFieldUpdater<FilmPlayerView, RenderHost> PENDING_SCENE =
            AtomicReferenceFieldUpdater.newUpdater(FilmPlayerView.class, RenderHost.class, "pendingScene");

    public LiveUpdater liveUpdater;

    public CommandProcessor liveCommands;

    /**
     * Open integration slot, from scene entry in drawMotion until finishSlot reports it. pendingAd
     * and showcaseSlot can each be open at the same time and are closed together.
     */
    public AdSlot pendingAd;

    public ShowcaseSlot showcaseSlot;

    public SessionWorker liveData;

    public VideoHolder videoOverlay;

    public TemplateParams filmRequest;

    /**
     * Ensures the partner task in drawMotion is queued only once after nextChangeMs passes.
     */
    public volatile boolean partnerSent;

    /**
     * Set and cleared by the surface callbacks. scheduleFrame posts nothing while it is false, so
     * drawing pauses without a surface.
     */
    public boolean surfaceReady;

    public PlayReportQueue reportQueue;

    /**
     * True while a frame callback is posted. doFrame clears it on entry, and shutdown leaves it
     * set so that no further frames are posted.
     */
    public boolean frameScheduled;

    /**
     * Gate for flushReports: a flush is started only while it is false, and starting one sets it.
     */
    public volatile boolean reportSent;

    /**
     * Counts drawLive failures. Only the 1st, 601st, 1201st and so on are logged, which keeps a
     * failing board from flooding the log at frame rate.
     */
    public int failureCount;

    public boolean playerStarted;

    /**
     * With captureStartMs, tracks the single PixelCopy request that may be outstanding. A request
     * older than 15 s is treated as a stall in captureFrame.
     */
    public boolean captureInFlight;

    public long captureStartMs;

    /**
     * Uptime in milliseconds before which onHealthFault ignores new faults. It is set to 5 min
     * after a hold, and to 20 s or 60 s after a recovery.
     */
    public volatile long healthHoldUntilMs;

    /**
     * Step-player clock: stepStartNanos is when the current step began and filmStartNanos is when
     * the film began. drawFrame advances stepStartNanos by whole step durations.
     */
    public int stepIndex;
    public long stepStartNanos;
    public long filmStartNanos;

    /**
     * Ensures the secondary palette is applied only once per startPlayback.
     */
    public boolean paletteSwapped;

    public final SessionCache sessionCache;

    public final QueueBoardRenderer infoBar;

    /**
     * Frame health tracker. doFrame stamps lastFrameAt, the step paths bump stepsSeen, and
     * captureFrame and armWatchdog reset or query it.
     */
    public final FrameHealth frameWatchdog;

    public final PlaybackController healthMonitor;

    public final Handler mainHandler;

    /**
     * Serializes onHealthFault, which can be reached from capture callbacks and health threads, so
     * the hold check and the preference writes do not interleave.
     */
    public final Object healthLock;

    /**
     * Recording target used while a test freeze is armed, so frames are drawn without being posted
     * to the surface.
     */
    public final Picture picture;

    public final PeriodicTask watchdogTask;

    /**
     * Step for which the next step was last prefetched. A value of -1 forces the next prefetch
     * after a step change or a swap.
     */
    public int lastStepIndex;

    /**
     * Single worker thread for prefetch and partner tasks, so scene preparation runs in order and
     * off the frame thread.
     */
    public final ExecutorService workerExecutor;

    public final Paint hudPaint;

    /**
     * Ring buffers of 900 frame intervals and draw durations. formatStats reads up to 900 of the
     * newest samples.
     */
    public final float[] frameTimesMs;
    public final float[] drawTimesMs;

    /**
     * Logical canvas size, volatile because other threads read it. It starts at 1920x1080 and is
     * replaced by the playlist's measured size in doFrame.
     */
    public volatile int canvasW;

    public volatile int canvasH;

    /**
     * Scene index last entered and last prefetched by drawMotion. A value of -1 makes the next
     * frame treat its scene as new.
     */
    public int activeStep;
    public int prefetchedStep;

    /**
     * Random per-instance id mixed into the SHA-1 slot uids, so uids from different sessions
     * differ even at the same film position.
     */
    public final String sessionId;

    /**
     * Single thread for report flushes, so at most one upload runs at a time.
     */
    public final ExecutorService reportExecutor;

    public final PeriodicTask retryTask;

    /**
     * Report endpoint and device token, set in startFilm. While either is empty, flushReports and
     * postHealthEvent return at once.
     */
    public volatile String reportUrl;

    public volatile String deviceToken;

    public FilmPlayerView(Context context) {
        super(context);
        SessionCache cache = new SessionCache();
        cache.entries = MapsKt.emptyMap();
        sessionCache = cache;
        infoBar = new QueueBoardRenderer(sessionCache);
        frameWatchdog = new FrameHealth();
        healthMonitor = new PlaybackController();
        mainHandler = new Handler(Looper.getMainLooper());
        healthLock = new Object();
        picture = new Picture();
        // Watchdog task posted by startPlayback and removed by shutdown and stopServices.
        // retryTask uses the same class with a different code and is posted from startFilm.
        watchdogTask = new PeriodicTask(this, 1);
        lastStepIndex = -1;
        workerExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(22f);
        Typeface typeface = Typeface.MONOSPACE;
        p.setTypeface(typeface);
        hudPaint = p;
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(20.0F);
        labelPaint.setTypeface(typeface);
        labelPaint.setColor(-1);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setShadowLayer(3.0F, 0.0F, 1.0F, -16777216);
        // 900 samples at 60 fps is about 15 s of frames between stats lines.
        frameTimesMs = new float[900];
        drawTimesMs = new float[900];
        // The buffer is fixed at 1920x1080 and drawing works in this logical size; the system
        // scales the buffer to the view.
        canvasW = 1920;
        canvasH = 1080;
        // Registering here makes surfaceCreated set surfaceReady, without which scheduleFrame
        // never posts a frame.
        getHolder().addCallback(this);
        getHolder().setFixedSize(1920, 1080);
        activeStep = -1;
        prefetchedStep = -1;
        sessionId = UUID.randomUUID().toString();
        reportExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));
        retryTask = new PeriodicTask(this, 0);
        reportUrl = "";
        deviceToken = "";
    }

    /**
     * Takes a 64x36 PixelCopy snapshot of the surface for the watchdog, and only while it is
     * active and the player is not released. If a request has been outstanding for more than 15 s,
     * check is called with -2; if PixelCopy.request throws, the bitmap is recycled and check is
     * called with -1. In both cases a FailedResult goes to onHealthFault. PixelCopy on a
     * SurfaceView needs API 26, so older devices never capture.
     */
    public static final void captureFrame(FilmPlayerView view) throws JSONException {
        long now = SystemClock.uptimeMillis();
        if (view.frameWatchdog.isActive() && !view.released) {
            if (view.captureInFlight) {
                if (now - view.captureStartMs > 15000L) {
                    view.captureInFlight = false;
                    PlayerUtil result = view.frameWatchdog.check(now, -2);
                    if (result instanceof FailedResult) {
                        view.onHealthFault((FailedResult) result);
                    }
                }
            } else if (view.getWidth() > 0 && view.getHeight() > 0 && view.getHolder().getSurface().isValid()
                    && Build.VERSION.SDK_INT >= 26) {
                Bitmap bitmap;
                try {
                    // An allocation failure only skips this capture; it does not count as a fault.
                    bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
                } catch (Throwable captureError) {
                    return;
                }
                view.captureInFlight = true;
                view.captureStartMs = now;
                try {
                    // The callback gets the bitmap and the view and is delivered on the main
                    // handler.
                    PixelCopy.request(view, bitmap, new CaptureCallback(view, bitmap), view.mainHandler);
                } catch (Throwable requestError) {
                    view.captureInFlight = false;
                    bitmap.recycle();
                    PlayerUtil result = view.frameWatchdog.check(now, -1);
                    if (result instanceof FailedResult) {
                        view.onHealthFault((FailedResult) result);
                    }
                }
            }
        }
    }

    public static final void applyBarTag(FilmPlayerView view, Long tag) {
        view.setBarTag(tag);
    }

    /**
     * Draws the pairing-code pill with a countdown bar. Everything is scaled against a 1920-wide
     * landscape or 1080-wide portrait layout; at width 1920 the pill spans x 380 to 740 and y 50
     * to 134, with corner radius 42. The code must have at least 3 characters, because it is split
     * after the third ("123456" becomes "123 456"). The shared static paints are changed here, so
     * this must run on the drawing thread.
     */
    public static void drawSessionBadge(Canvas canvas, int width, int height, String code, RenderHost host) {
        ColorPalette pal = host.getPalette();
        boolean dark = pal.isDark();
        boolean portrait = height > width;
        float w = width;
        float scale = w / (portrait ? 1080.0F : 1920.0F);
        TypefaceFactory fonts = host.getSurface();
        Typeface numberTypeface = TypefaceFactory.getTypefaceDefault(fonts, "body", 700, false,
                (portrait ? 34.0F : 46.0F) * scale, false, 112);
        int ink = pal.color("ink", 1.0F);
        String fillKey;
        float fillAlpha;
        if (dark) {
            fillKey = "surface2";
            fillAlpha = 0.92F;
        } else {
            fillKey = "bg";
            fillAlpha = 0.8F;
        }
        int fill = pal.color(fillKey, fillAlpha);
        int stroke = dark ? pal.color("accent2", 0.22F) : pal.color("line", 1.0F);
        long now = SystemClock.uptimeMillis();
        long end = BleSetup.setupWindowEnd;
        long span = end - BleSetup.startedAt;
        float remaining;
        // Fraction of the setup window left. For example, a window from 0 to 120000 ms checked at
        // 30000 ms gives 0.75. With an empty window or after its end the bar shows full.
        if (span > 0L && now < end) {
            remaining = RangesKt.coerceIn((float) (end - now) / span, 0.0F, 1.0F);
        } else {
            remaining = 1.0F;
        }
        float ml;
        float mt;
        float mr;
        float mb;
        if (portrait) {
            ml = 622.0F * scale;
            mt = 60.0F * scale;
            mr = 1008.0F * scale;
            mb = scale * 124.0F;
        } else {
            ml = 380.0F * scale;
            mt = 50.0F * scale;
            mr = 740.0F * scale;
            mb = scale * 134.0F;
        }
        float cr = (mb - mt) / 2.0F;
        int dotColor = dark ? -13660338 : -9585796;
        Paint fillPaint = Paints.fillPaint;
        fillPaint.setColor(fill);
        canvas.drawRoundRect(ml, mt, mr, mb, cr, cr, fillPaint);
        Paint strokePaint = Paints.strokePaint;
        strokePaint.setColor(stroke);
        float gw = scale * 2.0F;
        strokePaint.setStrokeWidth(gw);
        // The stroke is inset by half its width so it falls inside the filled pill rather than
        // straddling its edge.
        float inset = strokePaint.getStrokeWidth() / 2.0F;
        float innerRadius = cr - inset;
        canvas.drawRoundRect(ml + inset, mt + inset, mr - inset, mb - inset, innerRadius, innerRadius, strokePaint);
        float dotRadius = (portrait ? 7.0F : 9.0F) * scale;
        float dot = ml + cr;
        float cy = mt + cr - gw;
        Paint dotPaint = Paints.fillPaint;
        dotPaint.setColor(dotColor);
        canvas.drawCircle(dot, cy, dotRadius, dotPaint);
        String display = code.substring(0, 3) + " " + code.substring(3);
        Paint textPaint = Paints.textPaint;
        textPaint.setTypeface(numberTypeface);
        textPaint.setTextSize((portrait ? 34.0F : 46.0F) * scale);
        textPaint.setColor(ink);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The text is centred between the dot's right edge and the pill's right corner centre, and
        // moved vertically by the font metrics so its visual middle meets cy.
        canvas.drawText(display, (mr - cr + (dot + dotRadius)) / 2.0F + gw,
                cy - (fm.ascent + fm.descent) / 2.0F, textPaint);
        float thick = 4.0F * scale;
        float barInset = cr * 0.55F;
        float sl = ml + barInset;
        float sr = mr - barInset;
        float sy = mb - scale * 9.0F;
        Paint barPaint = Paints.fillPaint;
        // The track keeps the dot's RGB with alpha 0x33; the filled part over it uses the full dot
        // colour.
        barPaint.setColor(0xffffff & dotColor | 0x33000000);
        RectF track = Paints.tempRect;
        float top = sy - thick;
        track.set(sl, top, sr, sy);
        float corner = thick / 2.0F;
        canvas.drawRoundRect(track, corner, corner, barPaint);
        float progress = RangesKt.coerceIn(remaining, 0.0F, 1.0F);
        // Slivers at or below 1% are not drawn, so a nearly expired window shows only the track.
        if (progress > 0.01F) {
            barPaint.setColor(dotColor);
            track.set(sl, top, (sr - sl) * progress + sl, sy);
            canvas.drawRoundRect(track, corner, corner, barPaint);
        }
    }

    private final void setBarTag(Object tag) {}

    /**
     * Builds the one-line performance summary from the newest samples, up to 900. Percentiles come
     * from sorted copies by index: with 200 samples, p50 is element 100 and p95 is element 190.
     * fps is 1000 over the mean frame interval with a floor of 0.1 ms, so a mean of 16.7 ms gives
     * 59.9. Heap and native sizes are bytes over 1048576, and PSS, which Debug reports in KB, is
     * divided by 1024.
     */
    public final String formatStats(String scene, int unit, float sceneMs, float filmMs) {
        int count = sampleCount;
        float[] frames = frameTimesMs;
        int min = Math.min(count, frames.length);
        // Without samples, for example right after a stats reset, only the scene name is returned.
        if (min == 0) {
            return "scene=" + scene;
        }
        List frameSorted = ArraysKt.sorted(Arrays.copyOf(frames, min));
        List drawSorted = ArraysKt.sorted(Arrays.copyOf(drawTimesMs, min));
        Iterator iterator = frameSorted.iterator();
        double sum = 0.0;
        int n = 0;
        while (iterator.hasNext()) {
            sum += (double) ((Number) iterator.next()).floatValue();
            // Overflow guard on the element counter; it throws only if the count wraps past
            // Integer.MAX_VALUE.
            if (++n < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
        }
        double average = n == 0 ? Double.NaN : sum / n;
        float fps = 1000.0F / RangesKt.coerceAtLeast((float) average, 0.1F);
        Runtime runtime = Runtime.getRuntime();
        int median = min / 2;
        int p95 = min * 95 / 100;
        return String.format(Locale.ROOT,
                "fps=%.1f frame_p50=%.1fms frame_p95=%.1fms draw_p50=%.1fms draw_p95=%.1fms janks=%d frames=%d heap=%.1fMB native=%.1fMB pss=%.1fMB t=%.1fs scene=%s unit=%d scene_t=%.1fs",
                fps, frameSorted.get(median), frameSorted.get(p95), drawSorted.get(median), drawSorted.get(p95),
                jankCount, frameTotal,
                (runtime.totalMemory() - runtime.freeMemory()) / 1.048576E06F,
                Debug.getNativeHeapAllocatedSize() / 1.048576E06F,
                Debug.getPss() / 1024.0F,
                filmMs / 1000.0F, scene, unit, sceneMs / 1000.0F);
    }

    /**
     * Test hook driven by intent extras. It arms a freeze of the process, activity or surface
     * scope, and an unknown target arms NONE. The duration defaults to 600000 ms and is clamped to
     * 1 s to 15 min, so 5000 gives freezeUntil = now + 5000 and 2000000 gives now + 900000. The
     * log line shows the unclamped extra in seconds.
     */
    public final void armFreezeHook(Intent intent) {
        String target = intent.getStringExtra("tpl_inject_freeze");
        if (target == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long ms = intent.getIntExtra("tpl_inject_ms", 600000);
        ContextScope mode;
        switch (target) {
            case "process":
                mode = ContextScope.PROCESS;
                break;
            case "activity":
                mode = ContextScope.ACTIVITY;
                break;
            case "surface":
                mode = ContextScope.SURFACE;
                break;
            default:
                mode = ContextScope.NONE;
                break;
        }
        PlayerUtil.freezeMode = mode;
        PlayerUtil.freezeUntil = RangesKt.coerceIn(ms, 1000L, 900000L) + now;
        PlayerUtil.freezeArmedAt = now;
        logHealth("test hook armed: freeze until " + target + " step (max "
                + intent.getIntExtra("tpl_inject_ms", 600000) / 1000 + " s)");
    }

    /**
     * Entry point for a play intent. It picks the host by source: nvf goes through startFilm, a
     * sample with no playlist uses SceneController, and anything else loads an asset playlist
     * under tpl/<content>. It then applies a saved resume position or a frozen time, resets timing
     * and stats, starts the health machinery once, and posts the first frame. It stops early on
     * init failure or when the host has no steps.
     */
    public final void startPlayback(Intent i) {
        logFile = new File(getContext().getFilesDir(), "tpl-perf.log");
        TemplateParams req = new TemplateParams(i);
        filmRequest = req;
        RenderHost r;
        try {
            if (Objects.equals(req.source, "nvf")) {
                r = startFilm(req);
                // startFilm returns null when the package could not be selected or is blocked; it
                // has already posted its own handling, so nothing is scheduled here.
                if (r == null) {
                    return;
                }
            } else if (req.playlist == null && Objects.equals(req.content, "sample")) {
                SceneController controller = new SceneController(getContext(), req, new StringLambda(this, 1));
                r = controller;
                controller.load();
            } else {
                ScenePlaylist playlist = new ScenePlaylist(getContext(), req, new StringLambda(this, 0),
                        new AssetStore(getContext(), "tpl/" + req.content));
                r = playlist;
                playlist.reload();
            }
        } catch (Throwable t2) {
            logLine("init failed: " + t2);
            return;
        }
        if (r.getCount() == 0) {
            logLine("no steps");
            return;
        }
        currentScene = r;
        stepIndex = 0;
        // Resume happens only for nvf films that are not frozen at a fixed time. The saved
        // timestamp is removed at once, so a saved position is used at most once even if this
        // launch fails.
        if (Objects.equals(req.source, "nvf") && req.tMs == null) {
            try {
                SharedPreferences p = getContext().getSharedPreferences("noviera", 0);
                long at = p.getLong("film_step_at", 0L);
                int st = p.getInt("film_step", -1);
                String lab = p.getString("film_step_label", null);
                p.edit().remove("film_step_at").apply();
                ScenePlaylist pl2 = r instanceof ScenePlaylist ? (ScenePlaylist) r : null;
                timeOffsetMs = 0.0f;
                activeStep = -1;
                prefetchedStep = -1;
                if ((pl2 != null ? pl2.sequencer : null) != null) {
                    float tlMs = p.getFloat("film_tl", -1.0f);
                    String tlKey = p.getString("film_tl_key", null);
                    if (at != 0L) {
                        long age = System.currentTimeMillis() - at;
                        // A sequencer film resumes only if the position was saved 0 to 120000 ms
                        // ago and the scene at that time still has the saved key. A film with a
                        // changed scene order therefore starts from 0.
                        if (0L <= age && age < 120001L && tlMs >= 0.0f && tlKey != null
                                && pl2.getSceneKey(pl2.indexAt(tlMs)).equals(tlKey)) {
                            timeOffsetMs = tlMs;
                            logLine("resume at " + ((long) tlMs) + " ms (" + tlKey + ")");
                        }
                    }
                } else if (at != 0L) {
                    // The step player uses the same 120 s window, and also needs the saved step to
                    // be in range and its label to be unchanged.
                    long age2 = System.currentTimeMillis() - at;
                    if (0L <= age2 && age2 < 120001L && st >= 0 && st < r.getCount() && lab != null
                            && Objects.equals(r.getLabel(st), lab)) {
                        stepIndex = st;
                        logLine("resume at step " + st + " (" + lab + ")");
                        System.out.println("TplLab resume at step " + st + " (" + lab + ")");
                    }
                }
            } catch (Throwable t3) {
                logLine("resume position not used: " + t3);
            }
        }
        // Frozen-time mode. For a SceneController it selects the first unit whose number equals
        // req.unit (a negative unit counts as 0), or step 0 if there is none.
        if (req.tMs != null) {
            if (r instanceof SceneController) {
                Iterator it = ((SceneController) r).units.iterator();
                int idx = 0;
                while (true) {
                    if (it.hasNext()) {
                        int unit = ((UnitEntry) it.next()).unit;
                        int wanted = req.unit;
                        if (wanted < 0) {
                            wanted = 0;
                        }
                        if (unit != wanted) {
                            idx++;
                            continue;
                        }
                    } else {
                        idx = -1;
                    }
                    stepIndex = idx < 0 ? 0 : idx;
                    break;
                }
            }
            logLine("frozen step=" + r.getLabel(stepIndex) + " unit=" + req.unit + " t=" + req.tMs);
        }
        // Both clocks start now, so step time and film time both begin at 0 (plus timeOffsetMs in
        // film time).
        stepStartNanos = filmStartNanos = System.nanoTime();
        lastStepIndex = -1;
        paletteSwapped = false;
        prevFrameNanos = 0L;
        sampleCount = 0;
        frameTotal = 0L;
        jankCount = 0L;
        // Health monitoring starts only for an nvf film with the tpl_player extra set to 1, and
        // only once per instance until stopServices or shutdown clears playerStarted.
        if (Objects.equals(req.source, "nvf") && i.getIntExtra("tpl_player", 0) == 1 && !playerStarted) {
            playerStarted = true;
            activePlayer = this;
            loadHealthStats();
            // 45 s grace before the first stall can count; the watchdog task first runs after 10
            // s.
            armWatchdog(45_000L);
            mainHandler.removeCallbacks(watchdogTask);
            mainHandler.postDelayed(watchdogTask, 10_000L);
            boolean startGuard = false;
            synchronized (FilmPlayerView.class) {
                if (!faultGuardArmed) {
                    faultGuardArmed = true;
                    startGuard = true;
                }
            }
            if (startGuard) {
                // Daemon threads, so they do not keep the process alive on exit.
                Thread g = new Thread(new SystemLogTask(4), "film-fault-guard");
                g.setDaemon(true);
                g.start();
            }
            Thread hw = new Thread(new ViewTask(this, 4), "film-health");
            hw.setDaemon(true);
            hw.start();
        }
        // Errors from setAlpha on the starting step are only logged, so a bad first step does not
        // stop the first frame from being scheduled.
        try {
            r.setAlpha(stepIndex);
        } catch (Throwable t4) {
            logLine("prepare failed: " + t4);
        }
        scheduleFrame();
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        boolean realFrame = false;
        // Cleared first, so any scheduleFrame during this frame can post the next callback.
        frameScheduled = false;
        if (!surfaceReady || released) {
            return;
        }
        // Heartbeat read by the watchdog. It is stamped before any drawing, so it shows that
        // callbacks run even when drawing fails.
        frameWatchdog.lastFrameAt = SystemClock.uptimeMillis();
        RenderHost cs = currentScene;
        Canvas canvas = null;
        ScenePlaylist pl = cs instanceof ScenePlaylist ? (ScenePlaylist) cs : null;
        if (pl != null) {
            Pair n = (Pair) pl.lazyMeasure.getValue();
            int nw = ((Number) n.getFirst()).intValue();
            int nh = ((Number) n.getSecond()).intValue();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int u = dm.widthPixels;
            int v = dm.heightPixels;
            // A 180-degree rotation is always kept. 90 or 270 is applied only while the display is
            // landscape (width at least height), and anything else becomes 0. For example,
            // rotation 90 on a 1920x1080 display gives 90, and on a 1080x1920 display gives 0.
            int want = PlayerHelper.getDisplayRotation();
            if (want == 180) {
                want = 180;
            } else if (u < v || want != 90 && want != 270) {
                want = 0;
            }
            // A new size or rotation resizes the buffer before this frame locks it, so the lock
            // below already uses the new dimensions.
            if (nw != canvasW || nh != canvasH || want != quarter) {
                canvasW = nw;
                canvasH = nh;
                quarter = want;
                logLine("canvas " + nw + " x " + nh + " turn " + want);
                getHolder().setFixedSize(getBufW(), getBufH());
                Function0 listener = onCanvasChanged;
                if (listener != null) {
                    listener.invoke();
                }
            }
        }
        long nowBeat = SystemClock.uptimeMillis();
        if (PlayerUtil.freezeMode != ContextScope.NONE && nowBeat < PlayerUtil.freezeUntil) {
            // while a test freeze is armed the frame goes into a picture, so the surface stops updating
            Canvas rc = picture.beginRecording(canvasW, canvasH);
            try {
                try {
                    // drawFrame ends by calling scheduleFrame, so recorded frames keep the frame
                    // loop running while nothing reaches the surface.
                    drawFrame(rc, rc.getWidth(), rc.getHeight());
                } catch (Throwable t) {
                    scheduleFrame();
                }
            } finally {
                picture.endRecording();
            }
            return;
        }
        try {
            // lockHardwareCanvas can fail or return null while the surface is changing; the frame
            // is retried on the next vsync.
            canvas = getHolder().lockHardwareCanvas();
        } catch (Exception e) {
        }
        if (canvas == null) {
            scheduleFrame();
            return;
        }
        // Decided before drawing, because only a frame with a scene and a request may fire
        // onFirstFrame.
        if (currentScene != null && filmRequest != null) {
            realFrame = true;
        }
        int q2 = quarter;
        // The buffer is cleared to opaque black, then the logical canvas is rotated around the
        // buffer centre. For 90 or 270 it is also scaled to fit: a 1920x1080 canvas in a 1920x1080
        // buffer gives min(1920/1080, 1080/1920) = 0.5625. For 180 the scale is 1.
        if (q2 != 0) {
            canvas.drawColor(-16777216);
            canvas.save();
            int w2 = canvasW;
            int h2 = canvasH;
            if (q2 == 90 || q2 == 180 || q2 == 270) {
                Pair fitPair = (q2 == 90 || q2 == 270) && h2 > w2 ? new Pair(h2, w2) : new Pair(w2, h2);
                int dw = ((Number) fitPair.getFirst()).intValue();
                int dh = ((Number) fitPair.getSecond()).intValue();
                float s2 = (q2 == 90 || q2 == 270) ? Math.min((float) dw / h2, (float) dh / w2) : 1.0f;
                canvas.translate(dw / 2.0f, dh / 2.0f);
                canvas.rotate(q2);
                canvas.scale(s2, s2);
                canvas.translate(-w2 / 2.0f, -h2 / 2.0f);
                canvas.clipRect(0.0f, 0.0f, w2, h2);
            }
        }
        try {
            int drawW;
            int drawH;
            // When rotated, scenes draw in logical canvas units, not in the buffer's dimensions.
            if (q2 != 0) {
                drawW = canvasW;
                drawH = canvasH;
            } else {
                drawW = canvas.getWidth();
                drawH = canvas.getHeight();
            }
            drawFrame(canvas, drawW, drawH);
        } catch (Throwable th) {
            // The canvas is unlocked and posted even when drawing throws, so the surface is not
            // left locked; the error is then rethrown.
            try {
                if (q2 != 0) {
                    canvas.restore();
                }
                getHolder().unlockCanvasAndPost(canvas);
            } catch (Exception e3) {
            }
            throw th;
        }
        try {
            if (q2 != 0) {
                canvas.restore();
            }
            getHolder().unlockCanvasAndPost(canvas);
        } catch (Exception e2) {
            // If posting fails, the frame does not count as the first frame.
            return;
        }
        if (realFrame && !firstFrameSent) {
            firstFrameSent = true;
            Function0 listener2 = onFirstFrame;
            if (listener2 != null) {
                listener2.invoke();
            }
        }
    }

    /**
     * Draws one frame of the current host at the given size and schedules the next frame. A
     * sequencer playlist without a frozen time goes to drawMotion. Otherwise step timing advances,
     * pending scenes are swapped at step boundaries, and the step's prepared window, overlay, live
     * board, pairing badge, stats and HUD are drawn in that order.
     */
    public final void drawFrame(Canvas canvas, int w, int h) {
        RenderHost r = currentScene;
        TemplateParams s = filmRequest;
        // Until startPlayback succeeds, frames are plain black but keep being scheduled.
        if (r == null || s == null) {
            canvas.drawColor(-16777216);
            scheduleFrame();
            return;
        }
        long nowNs = System.nanoTime();
        long c0 = SystemClock.elapsedRealtimeNanos();
        float timelineMs = (nowNs - filmStartNanos) / 1E06F;
        String secondary = s.secondaryPalette;
        // The secondary palette is applied once, when film time first reaches swapMs, without
        // reloading the scenes. A swapMs of 0 or less disables the swap.
        if (secondary != null && !paletteSwapped) {
            long swapMs = s.swapMs;
            if (swapMs > 0L && timelineMs >= swapMs) {
                paletteSwapped = true;
                r.setTitle(secondary);
                logLine("palette swap -> " + s.secondaryPalette + " at " + ((long) timelineMs) + " ms (no reload)");
            }
        }
        ScenePlaylist pl = r instanceof ScenePlaylist ? (ScenePlaylist) r : null;
        if ((pl != null ? pl.sequencer : null) != null && s.tMs == null) {
            drawMotion(canvas, w, h, pl, nowNs, timelineMs, c0);
            return;
        }
        Float frozenMs = s.tMs;
        float scaleMs;
        if (frozenMs != null) {
            scaleMs = frozenMs;
        } else {
            scaleMs = (nowNs - stepStartNanos) / 1E06F;
            // Advances as many steps as have elapsed, moving stepStartNanos forward by exact step
            // durations so rounding does not drift. For example, an 8000 ms step checked at 8100
            // ms moves to the next step with 100 ms already played.
            while (scaleMs >= r.getScale(stepIndex)) {
                int old = stepIndex;
                stepIndex = (old + 1) % r.getCount();
                stepStartNanos += (long) (r.getScale(old) * 1E06F);
                r.setSize(old, stepIndex);
                FrameHealth watchdog = frameWatchdog;
                if (watchdog.isActive()) {
                    watchdog.stepsSeen++;
                }
                // Swaps to a pending host only at a step boundary. The old playlist's resources
                // are released and the new host starts at step 0.
                RenderHost rr = pendingScene;
                if (rr != null) {
                    PENDING_SCENE.compareAndSet(this, rr, null);
                    ScenePlaylist pl2 = r instanceof ScenePlaylist ? (ScenePlaylist) r : null;
                    if (pl2 != null) {
                        pl2.releaseAll();
                    }
                    currentScene = rr;
                    stepIndex = 0;
                    stepStartNanos = nowNs;
                    lastStepIndex = -1;
                    logLine("nvf: switched to the new film at a scene change");
                    try {
                        rr.setAlpha(0);
                    } catch (Throwable t) {
                        logLine("prepare failed: " + t);
                    }
                    ScenePlaylist pl22 = rr instanceof ScenePlaylist ? (ScenePlaylist) rr : null;
                    // A new host with a sequencer restarts film time at 0 and returns; the next
                    // frame then goes through drawMotion.
                    if ((pl22 != null ? pl22.sequencer : null) != null) {
                        filmStartNanos = nowNs;
                        timeOffsetMs = 0.0f;
                        activeStep = -1;
                        prefetchedStep = -1;
                        scheduleFrame();
                        return;
                    }
                    r = rr;
                }
                scaleMs = (nowNs - stepStartNanos) / 1E06F;
                // After a stall longer than twice the step's duration, the step restarts at 0 ms
                // instead of racing through the missed steps.
                if (scaleMs > r.getScale(stepIndex) * 2) {
                    stepStartNanos = nowNs;
                    scaleMs = 0.0f;
                }
                lastStepIndex = -1;
            }
            int step = stepIndex;
            // The next step is prefetched on the worker once the current step has run for 300 ms,
            // and only once per step.
            if (lastStepIndex != step && scaleMs > 300.0f) {
                lastStepIndex = step;
                workerExecutor.execute(new PrepareRunnable(r, step + 1, this, 1));
            }
        }
        SceneRenderer sceneRenderer = r.getLayer(stepIndex);
        int windowIdx = r.getMetric(stepIndex);
        // Uses the grid the worker prepared for this window. If it is not ready, it is prepared
        // here on the frame thread, and the frame waits for it.
        if (!sceneRenderer.windows.isEmpty() && windowIdx >= 0 && windowIdx < sceneRenderer.windows.size()) {
            Grid preparedGrid;
            synchronized (sceneRenderer.preparedWindows) {
                preparedGrid = (Grid) sceneRenderer.preparedWindows.get(windowIdx);
            }
            if (preparedGrid == null) {
                sceneRenderer.ensurePrepared(windowIdx);
                synchronized (sceneRenderer.preparedWindows) {
                    preparedGrid = (Grid) sceneRenderer.preparedWindows.get(windowIdx);
                }
            }
            // Letterboxes the scene: the smaller of the two axis scales is used and the result is
            // centred. A 1080x1920 scene on a 1920x1080 canvas gets fit 0.5625, a width of 607.5
            // and a left offset of 656.25.
            float fw = w;
            float sx = fw / sceneRenderer.getScene().canvasWidth;
            float fh = h;
            float fit = Math.min(sx, fh / sceneRenderer.getScene().canvasHeight);
            sceneRenderer.scale = fit;
            int restore = canvas.save();
            canvas.drawColor(sceneRenderer.palette.color("bg", 1.0f));
            canvas.translate((fw - sceneRenderer.getScene().canvasWidth * fit) / 2.0f,
                    (fh - sceneRenderer.getScene().canvasHeight * fit) / 2.0f);
            canvas.scale(fit, fit);
            canvas.clipRect(0.0f, 0.0f, sceneRenderer.getScene().canvasWidth, sceneRenderer.getScene().canvasHeight);
            float duration = sceneRenderer.endTime = preparedGrid.cellSize;
            sceneRenderer.elapsedTime = scaleMs;
            sceneRenderer.progress = -1.0f;
            float alpha;
            // A non-looping scene fades out linearly over its outro. With duration 10000 ms and
            // outro 1000 ms, alpha is 1 up to 9000 ms and 0.5 at 9500 ms. Looping scenes, and
            // scenes without an outro, stay opaque.
            if (!sceneRenderer.looping) {
                Outro outro = sceneRenderer.getScene().outro;
                float fadeMs = outro != null ? outro.durationMs : 0.0f;
                float fadeStart = duration - fadeMs;
                if (!(scaleMs <= fadeStart) && !(fadeMs <= 0.0f)) {
                    alpha = RangesKt.coerceIn(1.0f - (fadeMs <= 0.0f ? scaleMs >= fadeStart ? 1.0f : 0.0f
                            : RangesKt.coerceIn((scaleMs - fadeStart) / fadeMs, 0.0f, 1.0f)), 0.0f, 1.0f);
                } else {
                    alpha = 1.0f;
                }
            } else {
                alpha = 1.0f;
            }
            sceneRenderer.layerFilter = RenderMode.ALL;
            sceneRenderer.textMetrics = null;
            sceneRenderer.glideEnabled = false;
            sceneRenderer.glideTextOnly = false;
            for (Sprite sp : (List<Sprite>) preparedGrid.rows) {
                SceneRenderer.drawLayer(sceneRenderer, sp, canvas, alpha * 1.0f, 0.0f, 56);
            }
            canvas.restoreToCount(restore);
        } else {
            canvas.drawColor(sceneRenderer.palette.color("bg", 1.0f));
        }
        boolean isPlaylist = r instanceof ScenePlaylist;
        ScenePlaylist pl3 = isPlaylist ? (ScenePlaylist) r : null;
        PlaybackRequest walkItem;
        ArrayList units;
        // The playlist unit for this step decides whether the overlay and queue are hidden and
        // supplies the overlay's info line.
        if (pl3 != null && (units = pl3.units) != null) {
            walkItem = (PlaybackRequest) CollectionsKt.getOrNull(units, stepIndex);
        } else {
            walkItem = null;
        }
        if (walkItem == null || !walkItem.hideOverlay) {
            SceneRenderer ov = r.getLayerAt(stepIndex);
            if (ov != null) {
                ov.updateInfoLine(walkItem != null ? walkItem.overlayData : null);
                float motionT;
                // Frozen frames draw the overlay at overlayTimeMs, or at 5000 ms if that is not
                // set, so a snapshot shows it in a settled state.
                if (s.tMs != null) {
                    Float overlayMs = s.overlayTimeMs;
                    motionT = overlayMs != null ? overlayMs.floatValue() : 5000.0f;
                } else {
                    motionT = timelineMs;
                }
                ov.draw(canvas, w, h, motionT, false);
            }
        }
        ScenePlaylist pl4 = isPlaylist ? (ScenePlaylist) r : null;
        if (pl4 != null) {
            // The live board is not drawn over the nv_brand_intro unit.
            if (Objects.equals(walkItem != null ? walkItem.plKey : null, "nv_brand_intro")) {
                pl4 = null;
            }
            if (pl4 != null) {
                PlaybackRequest u2 = (PlaybackRequest) CollectionsKt.getOrNull(pl4.units, stepIndex);
                String itemLang;
                if (u2 == null || (itemLang = u2.lang) == null) {
                    itemLang = "en";
                }
                String infoText;
                ScreenConfig board;
                // The unit's plKey is passed as the caption only when a board layout with at least
                // one slot exists.
                if (walkItem == null || (infoText = walkItem.plKey) == null
                        || (board = (ScreenConfig) pl4.lazyLayout.getValue()) == null || board.slots.isEmpty()) {
                    infoText = null;
                }
                drawLive(canvas, w, pl4, itemLang, false, infoText, walkItem != null && walkItem.hideQueue);
            }
        }
        if (onFirstScene != null && scaleMs > 400.0f && frameTotal > 3L) {
            Function0 cb = onFirstScene;
            onFirstScene = null;
            post(new CallbackRunner(cb, 1));
        }
        // The pairing badge is shown only while setup is open, advertising, and the current code
        // does not need replacing.
        PairingSession ps = BleSetup.pairing;
        String code;
        if (BleSetup.setupOpen && BleSetup.advertising && ps != null && !ps.needsNewCode()) {
            code = ps.pairingCode;
        } else {
            code = null;
        }
        if (code != null) {
            drawSessionBadge(canvas, w, h, code, r);
        }
        float renderMs = (SystemClock.elapsedRealtimeNanos() - c0) / 1E06F;
        frameTotal += 1L;
        long previous = prevFrameNanos;
        // Records the interval since the previous frame, plus this frame's draw time, in the ring
        // buffers at sampleCount modulo 900. For example, frames 40 ms apart count one jank (over
        // 34 ms), but not as slow50 or slow100.
        if (previous != 0L) {
            float intervalMs = (nowNs - previous) / 1E06F;
            int slot = sampleCount;
            frameTimesMs[slot % frameTimesMs.length] = intervalMs;
            drawTimesMs[slot % drawTimesMs.length] = renderMs;
            sampleCount = slot + 1;
            if (intervalMs > 34.0f) {
                jankCount += 1L;
            }
            if (intervalMs > maxFrameMs) {
                maxFrameMs = intervalMs;
            }
            if (intervalMs > 50.0f) {
                slow50Count++;
            }
            if (intervalMs > 100.0f) {
                slow100Count++;
            }
        }
        prevFrameNanos = nowNs;
        // Every perfMs milliseconds a stats line is logged. Afterwards the max, the slow counters
        // and the sample cursor are reset, so each line covers only its own window.
        if (nowNs - lastStatsNanos > s.perfMs * 1000000L) {
            lastStatsNanos = nowNs;
            logLine(formatStats(r.getLabel(stepIndex), r.getMetric(stepIndex), scaleMs, timelineMs)
                    + String.format(Locale.ROOT, " max=%.0fms slow50=%d slow100=%d ", maxFrameMs, slow50Count,
                    slow100Count)
                    + r.getAnimator().stats() + BitmapCache.stats());
            maxFrameMs = 0.0f;
            slow50Count = 0;
            slow100Count = 0;
            sampleCount = 0;
        }
        // HUD: a translucent black 34 px strip with the same stats text in white.
        if (s.hud) {
            hudPaint.setColor(-1342177280);
            canvas.drawRect(0.0f, 0.0f, w, 34.0f, hudPaint);
            hudPaint.setColor(-1);
            canvas.drawText(formatStats(r.getLabel(stepIndex), r.getMetric(stepIndex), scaleMs, timelineMs), 8.0f,
                    25.0f, hudPaint);
        }
        scheduleFrame();
    }

    /**
     * Draws the live queue board. When the layout's version differs from the one shown (null
     * counts as a version), the board and ticker items are replaced. A failure to load the
     * language bundle falls back to left-to-right. Draw errors are caught and logged only every
     * 600th time.
     */
    public final void drawLive(Canvas canvas, int w, ScenePlaylist pl, String lang, boolean slotActive,
            String caption, boolean hasInfo) {
        ScreenConfig s = (ScreenConfig) pl.lazyLayout.getValue();
        String stamp = s != null ? s.version : null;
        ScreenConfig shown = infoBar.board;
        if (!Objects.equals(stamp, shown != null ? shown.version : null)) {
            QueueBoardRenderer queueBoardRenderer = infoBar;
            queueBoardRenderer.board = s;
            queueBoardRenderer.tickerHelper.setItems(s != null ? s.rows() : EmptyList.INSTANCE);
        }
        if (s == null) {
            return;
        }
        try {
            QueueBoardRenderer queueBoardRenderer2 = infoBar;
            ColorPalette colorPalette = pl.palette;
            TypefaceFactory fonts = pl.getSurface();
            Object raw;
            try {
                raw = pl.loadBundle(lang).rightToLeft;
            } catch (Throwable t) {
                raw = new Failure(t);
            }
            queueBoardRenderer2.draw(canvas, colorPalette, fonts, lang,
                    (Boolean) (raw instanceof Failure ? Boolean.FALSE : raw), System.currentTimeMillis(), slotActive,
                    caption, hasInfo, w);
        } catch (Throwable t2) {
            if (failureCount++ % 600 == 0) {
                logLine("live: draw failed: " + t2);
            }
        }
    }

    /**
     * Plays a sequencer playlist on its cyclic timeline. It swaps in a pending film at a safe
     * moment, queues the partner task, and on each scene change closes and opens integration or
     * showcase slots, trims tile caches and prefetches. It then draws the scene, or a two-scene
     * transition with its light effects, followed by the overlay, live board, badge and stats.
     */
    public final void drawMotion(Canvas canvas, int w, int h, ScenePlaylist pl, long nowNs, float timelineMs,
            long c0) {
        ScenePlaylist scenePlaylist = pl;
        float timeMs = toFilmMs(nowNs);
        RenderHost rr = pendingScene;
        // A pending film is swapped in only outside a transition (no background element, and the
        // segment is not transitioning) and never during an integration scene.
        if (rr != null) {
            CyclicTimeline tl0 = pl.timeline;
            boolean canSwap;
            if (tl0 != null) {
                LayoutInfo res2 = new LayoutInfo();
                tl0.locate(timeMs, res2);
                if (res2.background != null) {
                    canSwap = false;
                } else {
                    Measure hit = res2.primary;
                    if (hit != null) {
                        float local = tl0.wrapTime(timeMs);
                        MediaOptions check = new MediaOptions();
                        tl0.findSegment(hit, local, check);
                        canSwap = !check.transitioning;
                    } else {
                        canSwap = true;
                    }
                }
            } else {
                canSwap = true;
            }
            if (canSwap && pl.getIntegration(pl.indexAt(timeMs)) == null) {
                // A swap cuts short any open slot, which is reported as interrupted.
                finishSlot("interrupted", timeMs);
                int si = pl.indexAt(timeMs);
                String ckey = pl.getSceneKey(si);
                CyclicTimeline tlx = pl.timeline;
                // cloc2 is the offset into the current scene. For example, a wrapped time of 15000
                // ms in a scene starting at 12000 ms gives 3000 ms.
                float cloc = tlx != null ? tlx.wrapTime(timeMs) : timeMs;
                CyclicTimeline tly = pl.timeline;
                float start;
                List segments;
                SceneSpec sp;
                if (tly != null && (segments = tly.segments) != null
                        && (sp = (SceneSpec) CollectionsKt.getOrNull(segments, si)) != null) {
                    start = sp.offsetX;
                } else {
                    start = 0.0f;
                }
                float cloc2 = cloc - start;
                PENDING_SCENE.compareAndSet(this, rr, null);
                pl.releaseAll();
                currentScene = rr;
                lastStepIndex = -1;
                // A new host without a sequencer switches to step playback from step 0.
                scenePlaylist = rr instanceof ScenePlaylist ? (ScenePlaylist) rr : null;
                if ((scenePlaylist != null ? scenePlaylist.sequencer : null) == null) {
                    stepIndex = 0;
                    stepStartNanos = nowNs;
                    logLine("nvf: switched to the new film (step player)");
                    scheduleFrame();
                    return;
                }
                CyclicTimeline tl2 = scenePlaylist.timeline;
                Float remapped;
                if (tl2 != null) {
                    // The new film resumes in the scene with the same key, at the same offset
                    // clamped to 0..offsetY. With a 3000 ms offset and a matching scene at offsetX
                    // 40000, play continues at 43000. If no scene has that key, film time carries
                    // on unchanged.
                    Iterator it = tl2.segments.iterator();
                    Object found;
                    do {
                        if (!it.hasNext()) {
                            found = null;
                            break;
                        }
                        found = it.next();
                    } while (!Objects.equals(((SceneSpec) found).key, ckey));
                    SceneSpec ns2 = (SceneSpec) found;
                    if (ns2 == null) {
                        remapped = null;
                    } else {
                        remapped = RangesKt.coerceIn(cloc2, 0.0f, ns2.offsetY) + ns2.offsetX;
                    }
                } else {
                    remapped = null;
                }
                if (remapped != null) {
                    timeMs = remapped;
                }
                // Re-bases toFilmMs on the remapped time, so the next reading continues from it.
                timeOffsetMs = timeMs;
                filmStartNanos = nowNs;
                activeStep = -1;
                prefetchedStep = -1;
                logLine("nvf: newer package swapped in at " + ((long) timeMs) + " ms (same scene " + ckey + ")");
                timeMs = toFilmMs(nowNs);
            }
        }
        Long partnerAt = scenePlaylist.nextChangeMs;
        // Queued once, when the wall clock passes the playlist's nextChangeMs and no newer film is
        // already waiting.
        if (partnerAt != null && pendingScene == null && !partnerSent && System.currentTimeMillis() >= partnerAt) {
            partnerSent = true;
            workerExecutor.execute(new TaskRunner(scenePlaylist, this, 10));
        }
        int si2 = scenePlaylist.indexAt(timeMs);
        int active = activeStep;
        // Runs once per scene change. The previous slot is reported as completed (finishSlot may
        // downgrade it), then the new scene's showcase or integration slot is opened.
        if (si2 != active) {
            if (active >= 0) {
                FrameHealth watchdog = frameWatchdog;
                if (watchdog.isActive()) {
                    watchdog.stepsSeen++;
                }
            }
            finishSlot("completed", timeMs);
            TransitionRenderer brk = scenePlaylist.sequencer;
            if (brk != null) {
                CyclicTimeline tl3 = brk.controller;
                if (tl3 != null) {
                    int bhit = tl3.segments.size();
                    if (bhit != 0) {
                        long period = (long) tl3.period;
                        // bslot counts whole timeline periods played, with the period floored at 1
                        // ms: at 650000 ms with a 300000 ms period it is 2. Together with the
                        // scene index and wall time it makes the SHA-1 slot uid distinct per pass.
                        int bslot = (int) Math.floorDiv((long) timeMs, period < 1L ? 1L : period);
                        float bpos = ((SceneSpec) tl3.segments.get(Math.floorMod(si2, bhit))).offsetY;
                        long now = System.currentTimeMillis();
                        int idx = Math.floorMod(si2, bhit);
                        CyclicTimeline tl4 = scenePlaylist.timeline;
                        PendingCallback cr;
                        if (tl4 != null) {
                            List segs = tl4.segments;
                            int size1 = segs.size();
                            if (size1 != 0) {
                                cr = ((SceneSpec) segs.get(Math.floorMod(si2, size1))).easing;
                            } else {
                                cr = null;
                            }
                        } else {
                            cr = null;
                        }
                        if (cr != null) {
                            Long until = (Long) cr.onComplete;
                            // A showcase opens only if it has no end time or the wall clock is
                            // still before it.
                            if (until == null || now < until.longValue()) {
                                String uid = PlayerUtil.Companion.sha1Hex((String) cr.destination + "|" + sessionId + "|" + bslot + "|"
                                        + idx + "|" + now);
                                showcaseSlot = new ShowcaseSlot(cr, timeMs, uid, bpos, now);
                                logLine("fi: showcase " + ((List) cr.pending).size() + " partners");
                            }
                        } else {
                            PlaybackItem it2 = scenePlaylist.getIntegration(si2);
                            if (it2 != null) {
                                String mediaKey = it2.detail;
                                File mx = mediaKey != null ? scenePlaylist.bitmapCache.file(mediaKey) : null;
                                String auid = PlayerUtil.Companion.sha1Hex(it2.uidBase + "|" + sessionId + "|" + bslot + "|"
                                        + idx + "|" + now);
                                Long from = it2.startAt;
                                boolean playable;
                                // An integration can play only inside its startAt..endAt
                                // wall-clock window; a missing bound is open-ended.
                                if (from == null || now >= from) {
                                    Long to = it2.endAt;
                                    playable = to == null || now < to;
                                } else {
                                    playable = false;
                                }
                                // Expired or missing-media integrations are reported at once as
                                // skipped, with 0 ms played, and no slot stays open.
                                if (!playable) {
                                    reportSlot(it2, auid, "skipped_expired", 0.0f, bpos, now);
                                    logLine("fi: " + it2.service + " " + it2.contentId + " expired at play time, skipped");
                                } else if (mx == null) {
                                    reportSlot(it2, auid, "skipped_media", 0.0f, bpos, now);
                                    logLine("fi: " + it2.service + " " + it2.contentId
                                            + " media not on the box, skipped");
                                } else {
                                    AdSlot psz = new AdSlot(it2, timeMs, auid, bpos, now);
                                    pendingAd = psz;
                                    // Video integrations reuse one VideoHolder. Its state is
                                    // reset, and a transparent TextureView is added as a sibling
                                    // of this view with copied layout params and brought to the
                                    // front. A task on it is posted bpos + 250 ms later.
                                    if (Objects.equals(it2.mode, "video")) {
                                        VideoHolder v = videoOverlay;
                                        if (v == null) {
                                            v = new VideoHolder(this, new StringLambda(this, 2));
                                            videoOverlay = v;
                                        }
                                        long delayMs = (long) bpos;
                                        FiBox box = it2.box;
                                        float radius = it2.weight;
                                        v.detachView();
                                        v.finished = false;
                                        v.prepared = false;
                                        v.released = false;
                                        v.maxRemaining = 0L;
                                        v.box = box;
                                        v.cornerRadius = radius;
                                        v.videoWidth = 0;
                                        v.videoHeight = 0;
                                        ViewParent parent = v.host.getParent();
                                        ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                                        boolean posted = false;
                                        if (group == null) {
                                            v.onError("no parent view");
                                        } else {
                                            try {
                                                TextureView textureView = new TextureView(v.host.getContext());
                                                textureView.setOpaque(false);
                                                v.videoView = textureView;
                                                v.videoFile = mx;
                                                textureView.setSurfaceTextureListener(new VideoSurfaceListener2(v));
                                                ViewGroup.LayoutParams lp = v.host.getLayoutParams();
                                                ViewGroup.LayoutParams copyp;
                                                if (lp instanceof FrameLayout.LayoutParams) {
                                                    copyp = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) lp);
                                                } else {
                                                    copyp = new ViewGroup.LayoutParams(lp.width, lp.height);
                                                }
                                                group.addView(textureView, copyp);
                                                textureView.bringToFront();
                                                v.handler.postDelayed(new TaskRunner(v, textureView, 3), delayMs + 250L);
                                                posted = true;
                                            } catch (Throwable th) {
                                                v.onError("overlay: " + th);
                                            }
                                        }
                                        // If the video view could not be attached, the slot is
                                        // marked failed so finishSlot reports it that way.
                                        if (!posted) {
                                            psz.status = "failed";
                                        }
                                    }
                                    logLine("fi: " + it2.service + " " + it2.contentId + " slot " + ((long) bpos)
                                            + " ms uid " + StringsKt.take(psz.uid, 8));
                                }
                            }
                        }
                    }
                }
            }
            activeStep = si2;
            CyclicTimeline tl10 = scenePlaylist.timeline;
            if (tl10 != null) {
                List segs = tl10.segments;
                if (segs != null) {
                    int size = segs.size();
                    // Only the tile caches of the previous, current and next scene are kept, with
                    // wrap-around. With 10 segments and scene 0 that is 9, 0 and 1. Cache keys
                    // start with the scene index before '|'.
                    Set keep = SetsKt.setOf(new Integer[]{Math.floorMod(si2 - 1, size), Math.floorMod(si2, size),
                            Math.floorMod(si2 + 1, size)});
                    synchronized (scenePlaylist.tileCache) {
                        Set keys = scenePlaylist.tileCache.keySet();
                        for (String sk : (List<String>) CollectionsKt.toList(keys)) {
                            if (!keep.contains(Integer.parseInt(StringsKt.substringBefore(sk, '|', sk)))) {
                                SceneRenderer removed = (SceneRenderer) scenePlaylist.tileCache.remove(sk);
                                if (removed != null) {
                                    removed.clearCache();
                                }
                            }
                        }
                    }
                }
            }
            stepIndex = si2;
        }
        AdSlot psz2 = pendingAd;
        if (psz2 != null && Objects.equals(psz2.item.mode, "video")) {
            VideoHolder video = videoOverlay;
            if (video != null) {
                if (video.finished && Objects.equals(psz2.status, "completed")) {
                    psz2.status = "failed";
                }
                // The video view is detached 60 ms before the slot's length is reached.
                if (timeMs - psz2.startMs >= psz2.slotMs - 60.0f) {
                    video.detachView();
                }
            }
        }
        // Prefetch runs once per scene index on the worker thread.
        if (prefetchedStep != si2) {
            prefetchedStep = si2;
            workerExecutor.execute(new PrepareRunnable(scenePlaylist, si2, this, 0));
        }
        scenePlaylist.zoom = timelineMs;
        TransitionRenderer currentRound = scenePlaylist.sequencer;
        if (currentRound != null) {
            // Scene time is the film time wrapped into the timeline's cycle; all drawing below
            // uses it.
            float sceneTime = currentRound.controller.wrapTime(timeMs);
            canvas.drawColor(ColorPalette.resolveOpaque(currentRound.palette, "bg"));
            currentRound.controller.locate(sceneTime, currentRound.cache);
            LayoutInfo res3 = currentRound.cache;
            TransitionMetrics el = res3.background;
            String drawLanguage;
            boolean hideOverlay;
            TitledLabel overlayData;
            boolean integration;
            // Outside a transition only the primary scene is drawn, and its spec supplies the
            // overlay flags.
            if (el == null) {
                Measure hit = res3.primary;
                drawLanguage = currentRound.drawTransition(canvas, w, h, hit, sceneTime, null, currentRound.fromCaption);
                SceneSpec spec = hit.style;
                integration = spec.animation != null;
                hideOverlay = spec.visible;
                overlayData = spec.audio;
            } else {
                // During a transition, mb is the outgoing scene and mc the incoming one, and dur
                // is the time into the transition. The shared transform is reset to the identity
                // before each effect type sets its values.
                Measure mb = res3.secondary;
                Measure mc = currentRound.cache.tertiary;
                float dur = currentRound.cache.scale;
                float fw = w;
                float sx2 = fw / 1920.0f;
                boolean mirrored = ((OverlayLayer) currentRound.scenes.get(mc.index)).isVisible();
                Transform st = currentRound.baseTransform;
                st.alpha = 1.0f;
                st.scale = 1.0f;
                st.offsetX = 0.0f;
                st.altAlpha = 1.0f;
                st.altScale = 1.0f;
                st.altOffsetX = 0.0f;
                st.progress = 0.0f;
                st.direction = 1.0f;
                st.wipe = 0.0f;
                st.veil = 0.0f;
                float baseDuration = el.durationMs;
                if (baseDuration > 0.0f) {
                    float p = RangesKt.coerceIn(dur / baseDuration, 0.0f, 1.0f);
                    float goff = el.offsetMs / baseDuration;
                    TransitionSpec spec = el.spec;
                    // The direction is +1 for direction "end" and -1 otherwise, and is flipped
                    // when the incoming scene's layer is visible.
                    float dir2 = (Objects.equals(spec.direction, "end") ? 1.0f : -1.0f) * (!mirrored ? 1.0f : -1.0f);
                    st.progress = p;
                    st.direction = dir2;
                    switch (spec.type) {
                        case "wipe_reveal": {
                            float wipe = PlayerUtil.applyEasing(el.spec.ease, PlayerUtil.progressBetween(p, goff, 0.9f));
                            st.wipe = wipe;
                            st.scale = 1.0f - 0.02f * wipe;
                            st.offsetX = -dir2 * 36.0f * wipe;
                            break;
                        }
                        case "crossfade_light":
                            st.altAlpha = PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, goff + 0.05f, 0.72f));
                            st.alpha = 1.0f - PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, 0.18f, 0.5f));
                            st.veil = spec.lightStrength * (float) Math.pow(
                                    Math.sin(PlayerUtil.progressBetween(p, 0.12f, 0.8f) * 3.141592653589793), 1.5);
                            break;
                        case "veil":
                            st.alpha = 1.0f - PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, 0.35f, 0.55f));
                            st.altAlpha = PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, 0.35f, 0.55f));
                            // For veil the tint peaks at 0.55 halfway through: sin(0.5π) × 0.55.
                            st.veil = (float) Math.sin(p * 3.141592653589793) * 0.55f;
                            break;
                        case "soft_depth":
                            st.scale = 1.0f - PlayerUtil.applyEasing("sway", PlayerUtil.progressBetween(p, 0.0f, 0.42f)) * 0.03f;
                            st.alpha = 1.0f - PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, 0.7f, 0.84f));
                            st.altAlpha = PlayerUtil.applyEasing("fade", PlayerUtil.progressBetween(p, 0.32f, 0.82f));
                            st.altScale = 1.04f - PlayerUtil.applyEasing("glide", PlayerUtil.progressBetween(p, 0.32f, 1.0f)) * 0.04f;
                            break;
                        case "depth_push": {
                            float depth = spec.depth;
                            st.altAlpha = PlayerUtil.applyEasing("out", RangesKt.coerceIn((p - goff) / (0.8f - goff), 0.0f, 1.0f));
                            st.altScale = (1.0f - PlayerUtil.applyEasing("out", PlayerUtil.progressBetween(p, goff, 1.0f))) * depth + 1.0f;
                            st.alpha = 1.0f - PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, goff + 0.15f, 0.8f));
                            st.scale = 1.0f - PlayerUtil.applyEasing(el.spec.ease, PlayerUtil.progressBetween(p, 0.0f, 0.8f)) * depth;
                            break;
                        }
                        case "slide_push":
                            st.altAlpha = PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, goff, goff + 0.35f));
                            st.alpha = 1.0f - PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, 0.55f, 0.85f));
                            break;
                        case "light_sweep":
                            st.altAlpha = PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, goff + 0.04f, 0.66f));
                            st.alpha = 1.0f - PlayerUtil.smoothstep(PlayerUtil.progressBetween(p, 0.52f, 0.8f));
                            st.offsetX = PlayerUtil.applyEasing(el.spec.ease, p) * (dir2 * 30.0f);
                            st.altOffsetX = (1.0f - PlayerUtil.applyEasing(el.spec.ease, PlayerUtil.progressBetween(p, goff, 1.0f)))
                                    * (-dir2 * 30.0f);
                            break;
                        default:
                            break;
                    }
                }
                TransitionMetrics entry = mc.style.transition;
                float lead = entry.leadMs;
                // The incoming scene starts drawing only once incomingMs is 0 or more, which
                // accounts for its lead and shift. Before that the outgoing scene's language and
                // flags stay in effect.
                float incomingMs = sceneTime - (mc.weight - lead) + entry.shiftMs;
                TransitionAnimator from = new TransitionAnimator(el, dur, currentRound, mb, 0);
                TransitionAnimator to = new TransitionAnimator(el, dur, currentRound, mc, 1);
                float fh = h;
                Transform state = currentRound.baseTransform;
                float outAlpha = state.alpha;
                float outScale = state.scale;
                float outShift = state.offsetX * sx2;
                // The outgoing scene is scaled about the canvas centre and moved by its offset in
                // 1920-wide units. Below alpha 0.002 it is skipped, and below full alpha it goes
                // through an offscreen layer with that alpha.
                if (!(outAlpha <= 0.002f)) {
                    int save = canvas.save();
                    canvas.translate(fw / 2.0f + outShift, fh / 2.0f);
                    canvas.scale(outScale, outScale);
                    canvas.translate(-fw / 2.0f, -fh / 2.0f);
                    int alpha = MathKt.roundToInt(RangesKt.coerceIn(outAlpha, 0.0f, 1.0f) * 255.0f);
                    if (alpha >= 255) {
                        drawLanguage = currentRound.drawTransition(canvas, w, h, mb, sceneTime, from, currentRound.fromCaption);
                        canvas.restoreToCount(save);
                    } else {
                        int layerSave = canvas.saveLayerAlpha(0.0f, 0.0f, fw, fh, alpha);
                        drawLanguage = currentRound.drawTransition(canvas, w, h, mb, sceneTime, from, currentRound.fromCaption);
                        canvas.restoreToCount(layerSave);
                        canvas.restoreToCount(save);
                    }
                } else {
                    drawLanguage = "";
                }
                String incomingLanguage;
                // A wipe darkens the outgoing scene with a bg tint of up to 45%, then draws the
                // incoming scene clipped to the wipe path.
                if (Objects.equals(el.spec.type, "wipe_reveal")) {
                    float veilWipe = currentRound.baseTransform.wipe;
                    if (veilWipe > 0.0f) {
                        canvas.drawColor(currentRound.palette.color("bg", veilWipe * 0.45f));
                    }
                    if (incomingMs >= 0.0f) {
                        Transform st2 = currentRound.baseTransform;
                        Path clip = currentRound.path;
                        float wipe = st2.wipe;
                        if (!(wipe <= 0.0f)) {
                            ShapeDrawer.buildWipePath(clip, el, wipe, st2.direction, fw, fh, false);
                            int save = canvas.save();
                            canvas.clipPath(clip);
                            incomingLanguage = currentRound.drawTransition(canvas, w, h, mc, sceneTime, to, currentRound.toCaption);
                            canvas.restoreToCount(save);
                        } else {
                            incomingLanguage = drawLanguage;
                        }
                    } else {
                        incomingLanguage = drawLanguage;
                    }
                } else if (incomingMs >= 0.0f) {
                    Transform st3 = currentRound.baseTransform;
                    float incAlpha = st3.altAlpha;
                    float incScale = st3.altScale;
                    float xx2 = st3.altOffsetX * sx2;
                    if (!(incAlpha <= 0.002f)) {
                        int save = canvas.save();
                        canvas.translate(fw / 2.0f + xx2, fh / 2.0f);
                        canvas.scale(incScale, incScale);
                        canvas.translate(-fw / 2.0f, -fh / 2.0f);
                        int ialpha = MathKt.roundToInt(RangesKt.coerceIn(incAlpha, 0.0f, 1.0f) * 255.0f);
                        if (ialpha >= 255) {
                            incomingLanguage = currentRound.drawTransition(canvas, w, h, mc, sceneTime, to, currentRound.toCaption);
                            canvas.restoreToCount(save);
                        } else {
                            int layerSave2 = canvas.saveLayerAlpha(0.0f, 0.0f, fw, fh, ialpha);
                            incomingLanguage = currentRound.drawTransition(canvas, w, h, mc, sceneTime, to, currentRound.toCaption);
                            canvas.restoreToCount(layerSave2);
                            canvas.restoreToCount(save);
                        }
                    } else {
                        incomingLanguage = drawLanguage;
                    }
                } else {
                    incomingLanguage = drawLanguage;
                }
                ColorPalette pal = currentRound.palette;
                Transform fx = currentRound.baseTransform;
                TransitionSpec fxSpec = el.spec;
                String lightColor = fxSpec.lightColor;
                switch (fxSpec.type) {
                    case "wipe_reveal": {
                        float wipe = fx.wipe;
                        // The wipe edge glow rises over wipe 0 to 0.08 and falls over 0.86 to 1,
                        // each step smoothed. Mid-wipe, for example at 0.5, it is 1. It is drawn
                        // as a wide faint stroke under a thin bright one.
                        float fadeIn = RangesKt.coerceIn(RangesKt.coerceIn((wipe - 0.0f) / 0.08f, 0.0f, 1.0f), 0.0f, 1.0f);
                        float fadeOut = RangesKt.coerceIn(RangesKt.coerceIn((wipe - 0.86f) / 0.13999999f, 0.0f, 1.0f), 0.0f, 1.0f);
                        float edge = (1.0f - (3.0f - fadeOut * 2.0f) * (fadeOut * fadeOut))
                                * ((3.0f - fadeIn * 2.0f) * (fadeIn * fadeIn));
                        if (edge <= 0.003f) {
                            break;
                        }
                        Path edgePath = ShapeDrawer.edgePath;
                        ShapeDrawer.buildWipePath(edgePath, el, fx.wipe, fx.direction, fw, fh, true);
                        Paint paint = ShapeDrawer.paint;
                        paint.reset();
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeCap(Paint.Cap.ROUND);
                        paint.setStrokeWidth(22.0f * sx2);
                        String edgeColor = fxSpec.edgeColor;
                        paint.setColor(pal.color(edgeColor, edge * 0.18f));
                        canvas.drawPath(edgePath, paint);
                        paint.setStrokeWidth(sx2 * 3.0f);
                        paint.setColor(pal.color(edgeColor, edge * 0.85f));
                        canvas.drawPath(edgePath, paint);
                        break;
                    }
                    case "crossfade_light": {
                        // A radial glow at the light position with a radius of 0.9 of the larger
                        // side, then a flat 10% tint of the same colour.
                        if (fx.veil <= 0.003f) {
                            break;
                        }
                        float cx = fxSpec.lightX * fw;
                        float cy = fxSpec.lightY * fh;
                        float radius = Math.max(fw, fh) * 0.9f;
                        float glow = RangesKt.coerceIn(fx.veil, 0.0f, 1.0f);
                        Paint paint = ShapeDrawer.paint;
                        paint.reset();
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.FILL);
                        int[] colors = {pal.color(lightColor, glow), pal.color(lightColor, glow * 0.45f),
                                pal.color(lightColor, 0.0f)};
                        float[] stops = {0.0f, 0.35f, 1.0f};
                        paint.setShader(new RadialGradient(cx, cy, radius, colors, stops, Shader.TileMode.CLAMP));
                        canvas.drawRect(0.0f, 0.0f, fw, fh, paint);
                        paint.setShader(null);
                        paint.setColor(pal.color(lightColor, glow * 0.1f));
                        canvas.drawRect(0.0f, 0.0f, fw, fh, paint);
                        break;
                    }
                    case "veil": {
                        if (fx.veil <= 0.003f) {
                            break;
                        }
                        Paint paint = ShapeDrawer.paint;
                        paint.reset();
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(pal.color("bg", RangesKt.coerceIn(fx.veil, 0.0f, 1.0f)));
                        canvas.drawRect(0.0f, 0.0f, fw, fh, paint);
                        break;
                    }
                    case "light_sweep": {
                        // The sweep band rises over the first 20% of progress, falls over the last
                        // 20%, and travels from -0.3 to 1.3 widths. At 1920 wide that is -576 to
                        // 2496, mirrored for negative directions. The skew is offset by half its
                        // shear so the band stays centred.
                        float g1 = fx.progress;
                        float rise = PlayerUtil.smoothstep(PlayerUtil.progressBetween(g1, 0.0f, 0.2f));
                        float strength = (1.0f - PlayerUtil.smoothstep(PlayerUtil.progressBetween(g1, 0.8f, 1.0f))) * rise;
                        if (strength <= 0.003f) {
                            break;
                        }
                        float band = fxSpec.width * fw;
                        float g2 = fx.progress;
                        float direction = fx.direction;
                        float startX = -0.3f * fw;
                        float travel = (1.3f * fw - startX)
                                * PlayerUtil.applyEasing(fxSpec.ease, PlayerUtil.progressBetween(g2, 0.05f, 0.95f)) + startX;
                        float center = direction < 0.0f ? fw - travel : travel;
                        int save = canvas.save();
                        canvas.skew(-0.2f, 0.0f);
                        canvas.translate(0.2f * fh / 2.0f, 0.0f);
                        Paint paint = ShapeDrawer.paint;
                        paint.reset();
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.FILL);
                        float half = band / 2.0f;
                        float left = center - half;
                        float right = center + half;
                        int[] colors = new int[5];
                        colors[0] = pal.color(lightColor, 0.0f);
                        float soft = strength * 0.16f;
                        colors[1] = pal.color(lightColor, soft);
                        colors[2] = pal.color(lightColor, strength * 0.42f);
                        colors[3] = pal.color(lightColor, soft);
                        colors[4] = pal.color(lightColor, 0.0f);
                        float[] stops = {0.0f, 0.25f, 0.5f, 0.75f, 1.0f};
                        Shader.TileMode mode = Shader.TileMode.CLAMP;
                        paint.setShader(new LinearGradient(left, 0.0f, right, 0.0f, colors, stops, mode));
                        float top = -60.0f * sx2;
                        float bottom = sx2 * 60.0f + fh;
                        canvas.drawRect(left, top, right, bottom, paint);
                        float core = center - fx.direction * band * 0.04f;
                        float coreHalf = 0.1f * band / 2.0f;
                        float coreLeft = core - coreHalf;
                        float coreRight = core + coreHalf;
                        int[] inkColors = {pal.color("ink", 0.0f), pal.color("ink", strength * 0.3f), pal.color("ink", 0.0f)};
                        paint.setShader(new LinearGradient(coreLeft, 0.0f, coreRight, 0.0f, inkColors,
                                new float[]{0.0f, 0.5f, 1.0f}, mode));
                        canvas.drawRect(coreLeft, top, coreRight, bottom, paint);
                        paint.setShader(null);
                        canvas.restoreToCount(save);
                        break;
                    }
                    default:
                        break;
                }
                // Once the incoming scene is showing, its language and overlay flags win; until
                // then the outgoing scene's apply.
                if (incomingMs >= 0.0f) {
                    drawLanguage = incomingLanguage;
                }
                Measure shown = incomingMs >= 0.0f ? mc : mb;
                integration = shown.style.animation != null;
                hideOverlay = shown.style.visible;
                overlayData = shown.style.audio;
            }
            if (!hideOverlay) {
                ValueLoader layer = currentRound.currentScene;
                if (layer != null) {
                    SceneRenderer renderer = layer.scope.buildLanguagePage(drawLanguage);
                    if (renderer != null) {
                        renderer.updateInfoLine(overlayData);
                        renderer.draw(canvas, w, h, layer.scope.zoom, integration);
                    }
                }
            }
        }
        // The board language defaults to en, then to the scene's first cue, then to the last cue
        // whose start is at or before the local time. With cues at 0 (en) and 5000 (fr), local
        // time 7000 gives fr.
        CyclicTimeline langTimeline = scenePlaylist.timeline;
        String liveLang = "en";
        if (langTimeline == null) {
            PlaybackRequest first = (PlaybackRequest) CollectionsKt.firstOrNull(scenePlaylist.units);
            if (first != null) {
                String lang = first.lang;
                if (lang != null) {
                    liveLang = lang;
                }
            }
        } else {
            int at = scenePlaylist.indexAt(timeMs);
            SceneSpec spec = (SceneSpec) CollectionsKt.getOrNull(langTimeline.segments, at);
            if (spec != null) {
                float local = langTimeline.wrapTime(timeMs);
                List cues = spec.layers;
                LangSetting firstCue = (LangSetting) CollectionsKt.firstOrNull(cues);
                if (firstCue != null) {
                    String lang = firstCue.language;
                    if (lang != null) {
                        liveLang = lang;
                    }
                }
                for (LangSetting cue : (List<LangSetting>) cues) {
                    if (cue.scale <= local) {
                        liveLang = cue.language;
                    }
                }
            }
        }
        boolean slotActive;
        // The board marks a slot as active when the scene has an integration or a showcase.
        if (scenePlaylist.getIntegration(si2) == null) {
            CyclicTimeline tl5 = scenePlaylist.timeline;
            PendingCallback showcase;
            if (tl5 != null) {
                List segs = tl5.segments;
                int size = segs.size();
                if (size != 0) {
                    showcase = ((SceneSpec) segs.get(Math.floorMod(si2, size))).easing;
                } else {
                    showcase = null;
                }
            } else {
                showcase = null;
            }
            slotActive = showcase != null;
        } else {
            slotActive = true;
        }
        String sceneKey = scenePlaylist.getSceneKey(si2);
        CyclicTimeline tl6 = scenePlaylist.timeline;
        boolean hasInfo;
        List infoSegments;
        SceneSpec infoSpec;
        if (tl6 != null && (infoSegments = tl6.segments) != null
                && (infoSpec = (SceneSpec) CollectionsKt.getOrNull(infoSegments, si2)) != null && infoSpec.loop) {
            hasInfo = true;
        } else {
            hasInfo = false;
        }
        drawLive(canvas, w, scenePlaylist, liveLang, slotActive, sceneKey, hasInfo);
        if (onFirstScene != null && timelineMs > 400.0f && frameTotal > 3L) {
            Function0 cb2 = onFirstScene;
            onFirstScene = null;
            post(new CallbackRunner(cb2, 0));
        }
        PairingSession ps2 = BleSetup.pairing;
        String code;
        if (BleSetup.setupOpen && BleSetup.advertising && ps2 != null && !ps2.needsNewCode()) {
            code = ps2.pairingCode;
        } else {
            code = null;
        }
        if (code != null) {
            drawSessionBadge(canvas, w, h, code, scenePlaylist);
        }
        // Same frame accounting as drawFrame, but the stats line is tagged motion and adds store,
        // cache and live-data counters.
        float renderMs = (SystemClock.elapsedRealtimeNanos() - c0) / 1E06F;
        frameTotal += 1L;
        long previous = prevFrameNanos;
        if (previous != 0L) {
            float intervalMs = (nowNs - previous) / 1E06F;
            int slot = sampleCount;
            frameTimesMs[slot % frameTimesMs.length] = intervalMs;
            drawTimesMs[slot % drawTimesMs.length] = renderMs;
            sampleCount = slot + 1;
            if (intervalMs > 34.0f) {
                jankCount += 1L;
            }
            if (intervalMs > maxFrameMs) {
                maxFrameMs = intervalMs;
            }
            if (intervalMs > 50.0f) {
                slow50Count++;
            }
            if (intervalMs > 100.0f) {
                slow100Count++;
            }
        }
        prevFrameNanos = nowNs;
        TemplateParams s = filmRequest;
        if (s == null) {
            return;
        }
        if (nowNs - lastStatsNanos > s.perfMs * 1000000L) {
            lastStatsNanos = nowNs;
            String head = formatStats(scenePlaylist.getSceneKey(si2), 0, timeMs, timelineMs);
            String motionStats = String.format(Locale.ROOT, " motion max=%.0fms slow50=%d slow100=%d ", maxFrameMs,
                    slow50Count, slow100Count);
            String storeStats = scenePlaylist.bitmapCache.stats();
            String cacheStats = BitmapCache.stats();
            SessionWorker liveSession = liveData;
            String liveStats = liveSession != null
                    ? " live=" + liveSession.changes + "c/" + liveSession.bytes + "B/" + liveSession.fetches + "f"
                    : "";
            logLine(head + motionStats + storeStats + cacheStats + liveStats);
            maxFrameMs = 0.0f;
            slow50Count = 0;
            slow100Count = 0;
            sampleCount = 0;
        }
        scheduleFrame();
    }

    /**
     * The buffer is portrait-swapped only for a 90 or 270 rotation of a portrait canvas. A
     * 1080x1920 canvas at 90 gives a 1920x1080 buffer, and any other case keeps the canvas size.
     */
    public final int getBufH() {
        int w = canvasW, h = canvasH, q = quarter;
        Pair n = (q == 90 || q == 270) && h > w ? new Pair(h, w) : new Pair(w, h);
        return ((Number) n.getSecond()).intValue();
    }

    public final int getBufW() {
        int w = canvasW, h = canvasH, q = quarter;
        Pair n = (q == 90 || q == 270) && h > w ? new Pair(h, w) : new Pair(w, h);
        return ((Number) n.getFirst()).intValue();
    }

    public final int getCanvasH() {
        return canvasH;
    }

    public final int getCanvasW() {
        return canvasW;
    }

    public final Function0 getOnCanvasChanged() {
        return onCanvasChanged;
    }

    public final Function0 getOnFirstFrame() {
        return onFirstFrame;
    }

    public final Function0 getOnFirstScene() {
        return onFirstScene;
    }

    public final int getQuarter() {
        return quarter;
    }

    /**
     * Closes the open showcase and integration slots and queues their reports. Reports are queued
     * only for a live nvf film (not local, not frozen). The played time is clamped to 0..slot
     * length. A showcase counts as completed only if the reason is completed and it played to
     * within 1500 ms of its length: with a 15000 ms slot, 14000 ms qualifies and 13000 ms does
     * not. Checked exceptions are rethrown unchecked through sneakyThrow.
     */
    public final void finishSlot(String reason, float playedMs) {
        try {
            ShowcaseSlot showcase = showcaseSlot;
            if (showcase != null) {
                showcaseSlot = null;
                float played = RangesKt.coerceIn(playedMs - showcase.startMs, 0.0f, showcase.slotMs);
                String r = reason.equals("completed") && played >= showcase.slotMs - 1500.0f ? "completed"
                        : "interrupted";
                TemplateParams s = filmRequest;
                if (s != null && Objects.equals(s.source, "nvf") && s.localFilm == null && s.tMs == null) {
                    RenderHost cs = currentScene;
                    ScenePlaylist pl = cs instanceof ScenePlaylist ? (ScenePlaylist) cs : null;
                    int fn = 0;
                    if (pl != null) {
                        Object raw;
                        try {
                            DataSource source = pl.content;
                            TemplateProvider tp = source instanceof TemplateProvider ? (TemplateProvider) source : null;
                            // The film number is read from the package manifest when the content
                            // comes from a TemplateProvider; a missing key or any error gives 0.
                            raw = tp != null ? (int) tp.source.manifest().data.get("film").longOr(0) : 0;
                        } catch (Throwable t) {
                            raw = new Failure(t);
                        }
                        Integer num = (Integer) (raw instanceof Failure ? null : raw);
                        if (num != null) {
                            fn = num;
                        }
                    }
                    JSONArray arr = new JSONArray();
                    Iterator iterator = ((List) showcase.showcase.pending).iterator();
                    while (iterator.hasNext()) {
                        arr.put(((Number) iterator.next()).intValue());
                    }
                    JSONObject meta = new JSONObject()
                            .put("uid", showcase.uid)
                            .put("campaigns", arr)
                            .put("film", fn)
                            .put("result", r)
                            .put("played_ms", (long) played)
                            .put("slot_ms", (long) showcase.slotMs)
                            .put("app", "2.0.9+99c075e.player.example")
                            .put("uid_scheme", 2)
                            .put("at", showcase.at);
                    JSONObject report = new JSONObject()
                            .put("type", (String) showcase.showcase.source)
                            .put("page", "/film")
                            .put("meta", meta);
                    try {
                        // The report is appended to the file queue first, so it survives a failed
                        // flush; the flush then tries to send it.
                        reportQueue().append(report.toString());
                    } catch (Throwable t2) {
                        logLine("fi: showcase report not queued: " + t2);
                    }
                    flushReports();
                }
            }
            AdSlot ad = pendingAd;
            if (ad == null) {
                return;
            }
            pendingAd = null;
            VideoHolder v = videoOverlay;
            if (v != null) {
                v.detachView();
            }
            float played2 = RangesKt.coerceIn(playedMs - ad.startMs, 0.0f, ad.slotMs);
            boolean isVideo = Objects.equals(ad.item.mode, "video");
            long droppedMs = 0L;
            if (isVideo) {
                VideoHolder v2 = videoOverlay;
                if (v2 != null) {
                    droppedMs = v2.maxRemaining;
                }
            }
            String result;
            // A video that is not yet released is reported as failed, and the method returns.
            // Otherwise a completed slot becomes interrupted if the holder's maxRemaining exceeds
            // 1000 or the slot ended more than 1500 ms short.
            if (!Objects.equals(ad.status, "failed")) {
                if (Objects.equals(ad.item.mode, "video")) {
                    VideoHolder v3 = videoOverlay;
                    if (v3 == null || !v3.released) {
                        reportSlot(ad.item, ad.uid, "failed", played2, ad.slotMs, ad.at);
                        return;
                    }
                }
                result = reason.equals("completed") && droppedMs > 1000L
                        || reason.equals("completed") && played2 < ad.slotMs - 1500.0f ? "interrupted" : reason;
            } else {
                result = "failed";
            }
            reportSlot(ad.item, ad.uid, result, played2, ad.slotMs, ad.at);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts at most one background upload while reportSent is false, and only once both the URL
     * and the token are known.
     */
    public final void flushReports() {
        if (reportSent) {
            return;
        }
        String u = reportUrl;
        String t = deviceToken;
        if (u.length() == 0 || t.length() == 0) {
            return;
        }
        reportSent = true;
        reportExecutor.execute(new BackgroundTask(this, u, t, 4));
    }

    /**
     * Created lazily, backed by tpl/fi-reports.jsonl in the app's files directory.
     */
    public final PlayReportQueue reportQueue() {
        PlayReportQueue q = reportQueue;
        if (q == null) {
            q = new PlayReportQueue(
                    new File(getContext().getFilesDir(), "tpl/fi-reports.jsonl"),
                    new PlayerHelper(),
                    new StringLambda(this, 3)
            );
            reportQueue = q;
        }
        return q;
    }

    /**
     * Stops playback for good. It saves a resume position (the current scene's start and key for
     * sequencer films, the clamped step and label otherwise), reports open slots as interrupted,
     * and stops timers and live services. It then removes the frame callback, releases the
     * playlist and shuts down both executors. Each stage catches its own errors so the later ones
     * still run.
     */
    public final void shutdown() {
        ScenePlaylist releasing = null;
        saveState: {
            try {
                RenderHost host = currentScene;
                ScenePlaylist pl = host instanceof ScenePlaylist ? (ScenePlaylist) host : null;
                if ((pl != null ? pl.sequencer : null) != null) {
                    TemplateParams s = filmRequest;
                    if (Objects.equals(s != null ? s.source : null, "nvf")) {
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("noviera", 0).edit();
                        int si = pl.indexAt(toFilmMs(System.nanoTime()));
                        CyclicTimeline tl = pl.timeline;
                        List segments;
                        SceneSpec spec;
                        float start;
                        if (tl != null && (segments = tl.segments) != null
                                && (spec = (SceneSpec) CollectionsKt.getOrNull(segments, si)) != null) {
                            start = spec.offsetX;
                        } else {
                            start = 0.0f;
                        }
                        // The start of the current scene is saved rather than the exact time, so a
                        // resume replays the scene from its beginning. commit writes
                        // synchronously, before the process can end.
                        editor.putFloat("film_tl", start)
                                .putString("film_tl_key", pl.getSceneKey(pl.indexAt(toFilmMs(System.nanoTime()))))
                                .putLong("film_step_at", System.currentTimeMillis()).commit();
                        break saveState;
                    }
                }
                if (host != null) {
                    TemplateParams s = filmRequest;
                    if (Objects.equals(s != null ? s.source : null, "nvf") && host.getCount() > 0) {
                        getContext().getSharedPreferences("noviera", 0).edit()
                                .putInt("film_step", RangesKt.coerceIn(stepIndex, 0, host.getCount() - 1))
                                .putString("film_step_label",
                                        host.getLabel(RangesKt.coerceIn(stepIndex, 0, host.getCount() - 1)))
                                .putLong("film_step_at", System.currentTimeMillis()).commit();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Set before finishSlot and the teardown, so frames and captures that are already queued
        // stop at their released checks.
        released = true;
        try {
            finishSlot("interrupted", toFilmMs(System.nanoTime()));
        } catch (Throwable ignored) {
        }
        playerStarted = false;
        mainHandler.removeCallbacks(watchdogTask);
        mainHandler.removeCallbacks(retryTask);
        frameWatchdog.stop();
        if (activePlayer == this) {
            activePlayer = null;
        }
        PlayerUtil.state = "idle";
        LiveUpdater updater = liveUpdater;
        if (updater != null) {
            updater.stop();
        }
        liveUpdater = null;
        CommandProcessor commands = liveCommands;
        if (commands != null) {
            commands.stop();
        }
        liveCommands = null;
        SessionWorker live = liveData;
        if (live != null) {
            live.stop();
        }
        liveData = null;
        try {
            Choreographer.getInstance().removeFrameCallback(this);
        } catch (Throwable ignored) {
        }
        // left set so that scheduleFrame() posts nothing more
        frameScheduled = true;
        try {
            RenderHost host = currentScene;
            if (host instanceof ScenePlaylist) {
                releasing = (ScenePlaylist) host;
            }
            if (releasing != null) {
                releasing.releaseAll();
            }
        } catch (Throwable ignored) {
        }
        workerExecutor.shutdown();
        reportExecutor.shutdown();
    }

    /**
     * Writes to the perf log and to film-health.log with a UTC timestamp. Past 64000 bytes the
     * file is cut down to its last 32000 characters before appending. Write errors are ignored.
     */
    public final void logHealth(String text) {
        logLine("health: " + text);
        try {
            File file = new File(getContext().getFilesDir(), "film-health.log");
            if (file.length() > 64000L) {
                String logText = FilesKt.readText(file, Charsets.UTF_8);
                int length = logText.length();
                FilesKt.writeText(file, logText.substring(length - (32000 > length ? length : 32000)), Charsets.UTF_8);
            }
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z' ", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            FilesKt.appendText(file, format.format(new Date()) + text + "\n", Charsets.UTF_8);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Restarts stall tracking with a fresh deadline of now + graceMs and cleared counters. It does
     * nothing unless the player has started, is not released and has a surface. An active hold
     * state is kept rather than reset to ok.
     */
    public final void armWatchdog(long graceMs) {
        if (playerStarted && !released && surfaceReady) {
            FrameHealth frameHealth = frameWatchdog;
            long now = SystemClock.uptimeMillis();
            frameHealth.armedAt = now;
            frameHealth.deadline = graceMs + now;
            frameHealth.fault = null;
            frameHealth.lastProgressAt = now;
            frameHealth.stepsSeen = 0;
            frameHealth.captures = 0;
            frameHealth.lastFrameAt = now;
            frameHealth.state = "ok";
            captureInFlight = false;
            if (!PlayerUtil.state.equals("hold")) {
                PlayerUtil.state = "ok";
            }
        }
    }

    /**
     * Posts at most one Choreographer callback at a time, and none while there is no surface.
     */
    public final void scheduleFrame() {
        if (!frameScheduled && surfaceReady) {
            frameScheduled = true;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // Re-applies the fixed buffer size whenever the view has a real size, using the
            // current canvas and rotation.
            getHolder().setFixedSize(getBufW(), getBufH());
        }
    }

    public final void logLine(String line) {
        try {
            File file = logFile;
            if (file != null) {
                FilesKt.appendText(file, line + "\n", Charsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Film time is the elapsed time since filmStartNanos plus timeOffsetMs. For example, 2 s after
     * a resume at 30000 ms it reads 32000.
     */
    public final float toFilmMs(long nowNs) {
        return (nowNs - filmStartNanos) / 1E06F + timeOffsetMs;
    }

    /**
     * Sets up a network film. It clears the previous overlay, updater and pending scene, picks the
     * URL and token (the token comes from the intent, else preferences, else ""), and selects a
     * package copy. It then builds a playlist from that copy or from the packaged assets and
     * starts the live-data, update and command threads. It returns null when selection fails or is
     * blocked; the handling for that is posted to the main thread.
     */
    public final ScenePlaylist startFilm(TemplateParams r) {
        GreetingOverlay overlay = catalogOverlay;
        if (overlay != null) {
            overlay.destroy();
        }
        catalogOverlay = null;
        overlaySpec = null;
        LiveUpdater updater = liveUpdater;
        if (updater != null) {
            updater.stop();
        }
        pendingScene = null;
        String baseUrl = r.baseUrl;
        if (baseUrl == null) {
            baseUrl = Endpoints.normalize(StringsKt.trimEnd("https://player.example", '/'));
        }
        String token = r.token;
        if (token == null) {
            token = getContext().getSharedPreferences("noviera", 0).getString("device_token", null);
            if (token == null) {
                token = "";
            }
        }
        reportUrl = baseUrl;
        deviceToken = token;
        mainHandler.removeCallbacks(retryTask);
        // The retry task is first posted 60 s after each film start; any earlier posting is
        // removed, so only one is pending.
        mainHandler.postDelayed(retryTask, 60000L);
        HttpFetcher http = new HttpFetcher();
        File filesDir = getContext().getFilesDir();
        AssetSceneLoader store = new AssetSceneLoader(new File(filesDir, "tpl/nvf"));
        UpdateRequest repository = new UpdateRequest(http, store, baseUrl, token, false, 112);
        PrimaryEntryHolder copy;
        try {
            if (false) {
                throw (TitledRecord) null;
            }
            copy = repository.selectPackage(r.channel);
        } catch (TitledRecord e) {
            mainHandler.post(new ViewTask(this, 1));
            return null;
        }
        if (repository.isBlocked()) {
            mainHandler.post(new ViewTask(this, 1));
            return null;
        }
        AppHooks.callback = new DirTask(2, getContext().getFilesDir());
        try {
            BleSetup.INSTANCE.initialize(getContext(), token, new StringLambda(this, 6));
        } catch (Throwable e) {
            logLine("ble: not started: " + e);
        }
        Long version;
        PlaylistParser manifest;
        if (copy != null && (manifest = copy.manifest()) != null) {
            version = manifest.version();
        } else {
            version = null;
        }
        setBarTag(version);
        // Live features are on only with a token, and only for network films that are neither
        // local nor frozen.
        LiveFlags.enabled = token.length() > 0 && r.localFilm == null && r.tMs == null;
        LiveFlags.callback = new StringLambda(this, 7);
        ScenePlaylist playlist;
        if (copy != null) {
            logLine("nvf: playing the last good copy v" + copy.manifest().version() + " film "
                    + (int) copy.manifest().data.get("film").longOr(0) + " ("
                    + copy.manifest().data.get("locale").stringOr("") + ")");
            playlist = new ScenePlaylist(getContext(), r, new StringLambda(this, 11), new TemplateProvider(copy));
        } else {
            logLine("nvf: no copy yet, playing the packaged assets");
            playlist = new ScenePlaylist(getContext(), r, new StringLambda(this, 12),
                    new AssetStore(getContext(), "tpl/ln"));
        }
        playlist.reload();
        QueueBoardRenderer renderer = infoBar;
        ScreenConfig board = (ScreenConfig) playlist.lazyLayout.getValue();
        renderer.board = board;
        // The info bar is primed with the new layout so the first frame shows it without waiting
        // for a version change.
        renderer.tickerHelper.setItems(board != null ? board.rows() : EmptyList.INSTANCE);
        SessionWorker oldLive = liveData;
        if (oldLive != null) {
            oldLive.stop();
        }
        liveData = null;
        if (token.length() > 0 && r.localFilm == null && r.tMs == null) {
            SessionWorker worker = new SessionWorker(new HttpFetcher(262144), baseUrl, token, sessionCache,
                    new ViewListener(this, 2), new StringLambda(this, 8));
            // The worker thread is started only if it has none yet, so repeated calls cannot start
            // a second loop.
            if (worker.worker == null) {
                worker.stopped = false;
                Thread thread = new Thread(new TaskRunner2(1, worker), "nvf-live-data");
                thread.setDaemon(true);
                thread.start();
                worker.worker = thread;
            }
            liveData = worker;
        }
        LiveUpdater newUpdater = new LiveUpdater(repository, r.channel, r.pollMs, new PlayerTask3(this, r, 4),
                new StringLambda(this, 10), new ViewListener(this, 3), new ViewListener(this, 4));
        if (newUpdater.thread == null) {
            newUpdater.stopped = false;
            Thread thread = new Thread(new TaskRunner2(4, newUpdater), "nvf-live");
            thread.setDaemon(true);
            thread.start();
            newUpdater.thread = thread;
        }
        liveUpdater = newUpdater;
        CommandProcessor oldCommands = liveCommands;
        if (oldCommands != null) {
            oldCommands.stop();
        }
        if (token.length() > 0) {
            File commandFile = new File(getContext().getFilesDir(), "tpl/nvf-commands.txt");
            VideoOverlay handler = new VideoOverlay(this, baseUrl, token, new ViewListener(this, 0),
                    new StringLambda(this, 4));
            CommandProcessor commands = new CommandProcessor(new PlayerHelper(), commandFile, baseUrl, token, handler,
                    new ViewListener(this, 1), new StringLambda(this, 5));
            if (commands.commandThread == null) {
                commands.stopped = false;
                if (commands.pushThread == null) {
                    Thread thread = new Thread(new DeviceSyncTask(commands, 1), "nvf-push");
                    thread.setDaemon(true);
                    thread.start();
                    commands.pushThread = thread;
                }
                // Before the command thread starts, commands left pending from a previous run are
                // marked failed with app_error: interrupted and saved.
                synchronized (commands.mWait) {
                    for (CommandResult entry : (Collection<CommandResult>) commands.pendingMap.values()) {
                        if (Objects.equals(entry.status, "pending")) {
                            entry.status = "failed";
                            entry.result = "app_error: interrupted";
                            entry.done = false;
                        }
                    }
                    commands.save();
                }
                Thread thread = new Thread(new DeviceSyncTask(commands, 0), "nvf-cmd");
                thread.setDaemon(true);
                thread.start();
                commands.commandThread = thread;
            }
            liveCommands = commands;
        }
        // The catalog overlay is offered only for live network films.
        overlaySpec = r.localFilm == null && r.tMs == null ? new Pair(baseUrl, token) : null;
        attachCatalog();
        return playlist;
    }

    /**
     * Handles a watchdog fault under healthLock. Faults during a hold are ignored. The restart
     * budget either puts the player in a 5 min hold (the film keeps playing) or picks a recovery
     * level. A recovery is recorded in preferences and posted as an event, sets a 60 s (PROCESS)
     * or 20 s hold, then dispatches on the level: ordinal 0 and 1 post view tasks, and ordinal 2
     * restarts the process.
     */
    public final void onHealthFault(FailedResult fault) throws JSONException {
        long wall = System.currentTimeMillis();
        synchronized (healthLock) {
            if (SystemClock.uptimeMillis() >= healthHoldUntilMs) {
                ArrayList history = new ArrayList(PlayerUtil.Companion.parseSafeHistory(prefs().getString("film_health_hist", "")));
                PlayerUtil result = healthMonitor.checkRestartBudget(wall, history,
                        fault.processLevel ? TraceScope.PROCESS : TraceScope.SURFACE);
                if (result instanceof WhyFailure) {
                    healthHoldUntilMs = SystemClock.uptimeMillis() + 300000L;
                    PlayerUtil.state = "hold";
                    logHealth("HOLD reason=" + fault.reason + ": " + ((WhyFailure) result).why
                            + "; the film keeps playing, no further step for 5 min");
                    JSONObject put = new JSONObject().put("reason", fault.reason)
                            .put("why", StringsKt.take(((WhyFailure) result).why, 80))
                            .put("injected", PlayerUtil.freezeMode != ContextScope.NONE);
                    postHealthEvent("render_hold", put);
                    mainHandler.post(new ViewTask(this, 5));
                } else {
                    if (!(result instanceof FailureWithCause)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    FailureWithCause recover = (FailureWithCause) result;
                    boolean inj = PlayerUtil.freezeMode != ContextScope.NONE;
                    // The journal keeps the last 50 entries and the history the last 20. Injected
                    // and natural recoveries are counted separately, so test freezes do not count
                    // as natural faults.
                    List journal = CollectionsKt.takeLast(CollectionsKt.plus(PlayerUtil.Companion.parseFailureRecords(prefs().getString("film_health_journal", "")), new TraceRecord(wall, recover.level, inj, -1L)), 50);
                    prefs().edit()
                            .putString("film_health_hist",
                                    CollectionsKt.joinToString(CollectionsKt.takeLast(CollectionsKt.plus(history, new Pair(wall, recover.level)), 20), ",", "", "", -1, "...", FormatFunction.FORMAT_ENUM_PAIR))
                            .putString("film_health_journal",
                                    CollectionsKt.joinToString(journal, ",", "", "", -1, "...", FormatFunction.FORMAT_STATE))
                            .putInt(inj ? "film_rec_injected" : "film_rec_natural",
                                    prefs().getInt(inj ? "film_rec_injected" : "film_rec_natural", 0) + 1)
                            .commit();
                    loadHealthStats();
                    Locale locale = Locale.ROOT;
                    JSONObject put2 = new JSONObject().put("level", recover.level.name().toLowerCase(locale))
                            .put("reason", fault.reason).put("injected", inj);
                    RenderRecovery stats = PlayerUtil.lastStats;
                    JSONObject put3 = put2.put("natural_24h", stats != null ? stats.natural24h : 0)
                            .put("state", frameWatchdog.state);
                    postHealthEvent("render_recovery", put3);
                    PlayerUtil.retryCount++;
                    PlayerUtil.state = "recovering:".concat(recover.level.name().toLowerCase(locale));
                    logHealth("RECOVER level=" + recover.level + " reason=" + fault.reason + " state="
                            + frameWatchdog.state);
                    healthHoldUntilMs = SystemClock.uptimeMillis()
                            + (recover.level == TraceScope.PROCESS ? 60000L : 20000L);
                    int ordinal = recover.level.ordinal();
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                throw new NoWhenBranchMatchedException();
                            }
                            restartProcess();
                        } else {
                            mainHandler.post(new ViewTask(this, 0));
                        }
                    } else {
                        mainHandler.post(new ViewTask(this, 6));
                    }
                }
            }
        }
    }

    public final void setCanvasH(int v) {
        canvasH = v;
    }

    public final void setCanvasW(int v) {
        canvasW = v;
    }

    public final void setOnCanvasChanged(Function0 v) {
        onCanvasChanged = v;
    }

    public final void setOnFirstFrame(Function0 v) {
        onFirstFrame = v;
    }

    public final void setOnFirstScene(Function0 v) {
        onFirstScene = v;
    }

    public final void setQuarter(int v) {
        quarter = v;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        scheduleFrame();
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        long now = SystemClock.uptimeMillis();
        // A surface freeze armed more than 5 s ago is cleared when a surface appears, so the new
        // surface is not frozen as well.
        if (PlayerUtil.freezeMode == ContextScope.SURFACE && now - PlayerUtil.freezeArmedAt > 5000L) {
            PlayerUtil.freezeMode = ContextScope.NONE;
        }
        if (playerStarted && !released) {
            // A new surface gets 30 s of grace before a stall can count.
            armWatchdog(30000L);
        }
        scheduleFrame();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Stops drawing and watching. frameScheduled is cleared so the next surfaceCreated can
        // post a frame again.
        surfaceReady = false;
        frameScheduled = false;
        frameWatchdog.stop();
        Choreographer.getInstance().removeFrameCallback(this);
    }

    public final void postHealthEvent(String type, JSONObject fields) {
        String url = reportUrl;
        String dt = deviceToken;
        if (url.length() == 0 || dt.length() == 0) {
            return;
        }
        // Each event is sent on its own daemon thread, and only when a URL and a token are known.
        Thread thread = new Thread(new PlayerTask(type, fields, dt, url), "film-health-event");
        thread.setDaemon(true);
        thread.start();
    }

    public final SharedPreferences prefs() {
        return getContext().getSharedPreferences("noviera", 0);
    }

    /**
     * Rebuilds the shared recovery stats from the journal and both counters. Errors leave the
     * previous stats in place.
     */
    public final void loadHealthStats() {
        try {
            SharedPreferences preferences = prefs();
            PlayerUtil.lastStats = PlayerUtil.Companion.buildHistoryStats(
                    PlayerUtil.Companion.parseFailureRecords(preferences.getString("film_health_journal", "")),
                    System.currentTimeMillis(), preferences.getInt("film_rec_natural", 0),
                    preferences.getInt("film_rec_injected", 0));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Queues one integration slot report and starts a flush. This happens only for a live nvf film
     * with a current request. The film number comes from the manifest, or 0 on any failure.
     */
    public final void reportSlot(PlaybackItem item, String uid, String result, float playedMs, float slotMs,
            long at) {
        try {
            TemplateParams s = filmRequest;
            if (s == null) {
                return;
            }
            if (Objects.equals(s.source, "nvf") && s.localFilm == null && s.tMs == null) {
                RenderHost r = currentScene;
                ScenePlaylist pl = r instanceof ScenePlaylist ? (ScenePlaylist) r : null;
                int fn = 0;
                if (pl != null) {
                    Object raw;
                    try {
                        DataSource source = pl.content;
                        TemplateProvider tp = source instanceof TemplateProvider ? (TemplateProvider) source : null;
                        raw = tp != null ? (int) tp.source.manifest().data.get("film").longOr(0) : 0;
                    } catch (Throwable t) {
                        raw = new Failure(t);
                    }
                    Integer num = (Integer) (!(raw instanceof Failure) ? raw : null);
                    if (num != null) {
                        fn = num;
                    }
                }
                JSONObject meta = new JSONObject()
                        .put("uid", uid).put("campaign_id", item.contentId).put("service", item.service)
                        .put("film", fn).put("result", result).put("played_ms", (long) playedMs)
                        .put("slot_ms", (long) slotMs).put("app", "2.0.9+99c075e.player.example")
                        .put("uid_scheme", 2).put("at", at);
                JSONObject report = new JSONObject()
                        .put("type", item.reportEvent).put("page", "/film").put("meta", meta);
                try {
                    reportQueue().append(report.toString());
                } catch (Throwable t2) {
                    logLine("fi: report not queued: " + t2);
                }
                flushReports();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void restartProcess() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
            // non-activity context. On refusal a fallback task is posted.
            getContext().startActivity(new Intent(getContext(), RestartActivity.class)
                    .putExtra("player_pid", android.os.Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable fault) {
            logHealth("process restart refused: " + fault);
            mainHandler.post(new ViewTask(this, 3));
        }
    }

    public final void attachCatalog() {
        // Attaches once, only when enabled, when a URL and token are set, and when the parent is a
        // FrameLayout. The overlay's tasks start only if the trimmed URL is in the allowed host
        // set and the token is non-empty; the overlay is stored either way.
        if (overlayEnabled && catalogOverlay == null) {
            Pair spec = overlaySpec;
            if (spec == null) {
                return;
            }
            ViewParent parent = getParent();
            FrameLayout layout = parent instanceof FrameLayout ? (FrameLayout) parent : null;
            if (layout != null) {
                String url = (String) spec.getFirst();
                String token = (String) spec.getSecond();
                GreetingOverlay overlay = new GreetingOverlay(layout, url, token);
                if ("catalogue-nokkelen-v1/1".length() != 0 && CatalogHosts.allowed.contains(StringsKt.trimEnd(url, '/'))
                        && token.length() != 0) {
                    overlay.handler.post(new ScreenTask(overlay, 4));
                    overlay.scheduler.scheduleWithFixedDelay(new ScreenTask(overlay, 5), 0L, 1L, TimeUnit.SECONDS);
                }
                catalogOverlay = overlay;
            }
        }
    }

    /**
     * Stops the overlay, health timers and live services like shutdown does, but keeps frames, the
     * scene and the executors running and saves no resume position.
     */
    public final void stopServices() {
        GreetingOverlay overlay = catalogOverlay;
        if (overlay != null) {
            overlay.destroy();
        }
        catalogOverlay = null;
        overlaySpec = null;
        playerStarted = false;
        mainHandler.removeCallbacks(watchdogTask);
        frameWatchdog.stop();
        if (activePlayer == this) {
            activePlayer = null;
        }
        PlayerUtil.state = "idle";
        LiveUpdater updater = liveUpdater;
        if (updater != null) {
            updater.stop();
        }
        liveUpdater = null;
        CommandProcessor commands = liveCommands;
        if (commands != null) {
            commands.stop();
        }
        liveCommands = null;
        SessionWorker live = liveData;
        if (live != null) {
            live.stop();
        }
        liveData = null;
    }

    /**
     * The cast is erased at runtime, so a checked exception passes through as if unchecked. The
     * RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
