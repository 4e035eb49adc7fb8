package app.overlay;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Holds one of three sets of collaborators, chosen by the constructor. The fields are typed
 * Object, and each method casts them back, so a method only works on an instance built by the
 * constructor that stores the types it expects.
 */
public final class VideoOverlay {
    public final Function0 allowedCheck;
    public final Object players;
    public final Object webView;
    public final Object retryAction;
    public final Object container;

    /**
     * Used by shouldPlay and checkAllowed, where every field is a check, a step or an action.
     */
    public VideoOverlay(AudioMuteTask task, ControlFunction controlFunction, AudioMuteTask task2, AudioMuteTask task3, AudioMuteTask task4) {
        this.allowedCheck = task;
        this.container = controlFunction;
        this.webView = task2;
        this.retryAction = task3;
        this.players = task4;
    }

    /**
     * Used by captureScreenshot. The container must be the SurfaceView being copied.
     */
    public VideoOverlay(SurfaceView surfaceView, String str, String str2, ViewListener supplier, StringLambda stringLambda) {
        Intrinsics.checkNotNullParameter(surfaceView, "view");
        this.container = surfaceView;
        this.webView = str;
        this.retryAction = str2;
        this.allowedCheck = supplier;
        this.players = stringLambda;
    }

    /**
     * Used for inline video players. The players map goes from video id to PlayerSurface.
     */
    public VideoOverlay(FrameLayout frameLayout, WebView webView, Handler handler, MainActivityTask3 task3) {
        Intrinsics.checkNotNullParameter(webView, "web");
        Intrinsics.checkNotNullParameter(handler, "main");
        this.container = frameLayout;
        this.webView = webView;
        this.retryAction = handler;
        this.allowedCheck = task3::invoke;
        this.players = new HashMap();
    }

    /**
     * Returns true at once if the first check passes. Otherwise it may run retryAction and then
     * reads the check again, so the result reflects what that action changed. Any exception gives
     * false.
     */
    public boolean shouldPlay() {
        Function0 valueSource = (Function0) this.webView;
        try {
            boolean pageVisible = (Boolean) valueSource.invoke();
            if (pageVisible) {
                return true;
            }
            if (((Boolean) ((Function1) this.container).invoke(Boolean.TRUE)).booleanValue() && ((Boolean) this.allowedCheck.invoke()).booleanValue()) {
                ((Function0) this.retryAction).invoke();
                return ((Boolean) valueSource.invoke()).booleanValue();
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Does nothing for malformed JSON, an empty id, a width or height below 8, an empty URL, or a
     * URL that fails the scheme and host test. A repeat call with a live id only moves and resizes
     * that id's view.
     */
    public void addVideo(String jsonString) {
        Intrinsics.checkNotNullParameter(jsonString, "json");
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (Exception unused) {
            return;
        }
        String id = json.optString("id", "");
        Intrinsics.checkNotNull(id);
        if (id.length() != 0) {
            int x = json.optInt("x");
            int y = json.optInt("y");
            int width = json.optInt("w");
            int height = json.optInt("h");
            if (width >= 8 && height >= 8) {
                float radius = (float) json.optDouble("radius", 0.0d);
                boolean loop = json.optBoolean("loop", true);
                boolean muted = json.optBoolean("muted", true);
                double minBuffer = json.optDouble("min_buffer", 0.0d);
                kotlin.jvm.internal.Ref.ObjectRef urlRef = new kotlin.jvm.internal.Ref.ObjectRef();
                urlRef.element = json.optString("url", "");
                Intrinsics.checkNotNullExpressionValue(urlRef.element, "element");
                if (((CharSequence) urlRef.element).length() == 0) {
                    return;
                }
                Object element = urlRef.element;
                Intrinsics.checkNotNullExpressionValue(element, "element");
                // relative URLs resolve against the page's base URL
                if (((String) element).startsWith("/")) {
                    String baseUrl = (String) this.allowedCheck.invoke();
                    urlRef.element = StringsKt.trimEnd(baseUrl, '/') + ((String) urlRef.element);
                }
                Uri parsed = Uri.parse((String) urlRef.element);
                String rawHost = Uri.parse((String) this.allowedCheck.invoke()).getHost();
                if (rawHost == null) {
                    rawHost = "";
                }
                // Locale.ROOT keeps lowercasing independent of the device locale, which matters
                // for hosts containing "I" under a Turkish locale.
                Locale locale = Locale.ROOT;
                String baseHost = rawHost.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(baseHost, "toLowerCase(...)");
                String host = parsed.getHost();
                String urlHost = (host != null ? host : "").toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(urlHost, "toLowerCase(...)");
                // last two labels of the base host
                List lastLabels = CollectionsKt.takeLast(StringsKt.split(baseHost, new char[]{'.'}, false, 0), 2);
                String registrable = CollectionsKt.joinToString(lastLabels, ".", "", "", -1, "...", null);
                // only https URLs on the base host or its domain are played
                if (!Intrinsics.areEqual(parsed.getScheme(), "https") || urlHost.length() == 0
                        || !(urlHost.equals(baseHost) || StringsKt.contains(registrable, '.', false)
                        && (urlHost.equals(registrable) || StringsKt.endsWith(urlHost, ".".concat(registrable), false)))) {
                    return;
                }
                HashMap playersMap = (HashMap) this.players;
                PlayerSurface oldPlayer = (PlayerSurface) playersMap.get(id);
                // An entry whose prepared flag is still false keeps its player and is only
                // repositioned and re-clipped. An entry already stopped by stopVideo is released
                // and replaced.
                if (oldPlayer != null && !oldPlayer.prepared) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                    layoutParams.leftMargin = x;
                    layoutParams.topMargin = y;
                    FrameLayout frameLayout = oldPlayer.container;
                    frameLayout.setLayoutParams(layoutParams);
                    RoundRectOutline outline = new RoundRectOutline(0, 0, width, height, radius);
                    frameLayout.setOutlineProvider(outline);
                    frameLayout.setClipToOutline(true);
                    return;
                }
                if (oldPlayer != null) {
                    // Released before the new view is built, so one id never has two views in the
                    // container.
                    releaseEntry(oldPlayer);
                }
                FrameLayout frameLayout2 = (FrameLayout) this.container;
                FrameLayout holder = new FrameLayout(frameLayout2.getContext());
                TextureView textureView = new TextureView(frameLayout2.getContext());
                FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                holder.addView(textureView, layoutParams2);
                // The new holder starts at alpha 0.
                holder.setAlpha(0.0f);
                FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(width, height);
                layoutParams3.leftMargin = x;
                layoutParams3.topMargin = y;
                holder.setLayoutParams(layoutParams3);
                RoundRectOutline outline2 = new RoundRectOutline(0, 0, width, height, radius);
                holder.setOutlineProvider(outline2);
                holder.setClipToOutline(true);
                PlayerSurface entry = new PlayerSurface(id, holder, textureView);
                // Stored before the surface exists, so a repeat call with this id finds the entry.
                playersMap.put(id, entry);
                // Places the holder directly above the WebView. If the WebView is not a child,
                // indexOfChild gives -1 and the holder goes to index 0.
                int webIndex = frameLayout2.indexOfChild((WebView) this.webView);
                frameLayout2.addView(holder, webIndex + 1);
                // The player is set up only once the TextureView reports its surface.
                VideoSurfaceListener videoSurfaceListener = new VideoSurfaceListener(entry, this, urlRef, loop, muted, id, minBuffer, textureView, width, height, holder);
                textureView.setSurfaceTextureListener(videoSurfaceListener);
            }
        }
    }

    /**
     * Reset comes before release. Each step swallows its own exceptions, so the view is still
     * removed. The map entry under sourceUrl is removed only if it still points to this same
     * object, so a newer entry under that key survives.
     */
    public void releaseEntry(PlayerSurface entry) {
        try {
            MediaPlayer mediaPlayer = entry.player;
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            MediaPlayer mediaPlayer2 = entry.player;
            if (mediaPlayer2 != null) {
                mediaPlayer2.release();
            }
        } catch (Exception unused) {
        }
        // Cleared even if reset or release threw.
        entry.player = null;

        try {
            Surface surface = entry.surface;
            if (surface != null) {
                surface.release();
            }
        } catch (Exception unused) {
        }
        ((FrameLayout) this.container).removeView(entry.container);
        HashMap playersMap = (HashMap) this.players;
        String key = entry.sourceUrl;
        if (playersMap.get(key) == entry) {
            playersMap.remove(key);
        }
    }

    /**
     * Starts from the view's current alpha, so a fade already running continues from where it is.
     * onEnd may be null.
     */
    public static void animateAlpha(FrameLayout view, float target, long durationMs, MenuAction onEnd) {
        ValueAnimator animator = ValueAnimator.ofFloat(view.getAlpha(), target);
        animator.setDuration(durationMs);
        animator.addUpdateListener(new ViewAnimationListener(view, 0));
        if (onEnd != null) {
            animator.addListener(new AnimationEndListener(onEnd));
        }
        animator.start();
    }

    /**
     * Returns true when allowedCheck fails. If the second check passes, possibly after running the
     * players action, returns false. If the inner block throws, it falls through to the TRUE step
     * and returns false. An outer exception also gives false.
     */
    public boolean checkAllowed() {
        try {
            if (((Boolean) this.allowedCheck.invoke()).booleanValue()) {
                Function0 visibilityCheck = (Function0) this.webView;
                if (((Boolean) visibilityCheck.invoke()).booleanValue()) {
                    ((Function0) this.players).invoke();
                }
                if (((Boolean) visibilityCheck.invoke()).booleanValue()) {
                    return false;
                }
                Function1 pendingAction = (Function1) this.container;
                try {
                    if (((Boolean) pendingAction.invoke(Boolean.FALSE)).booleanValue() && !((Boolean) this.allowedCheck.invoke()).booleanValue()) {
                        return true;
                    }
                } catch (Exception exception) {
                }
                pendingAction.invoke(Boolean.TRUE);
                return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public void captureScreenshot(int requestId, ResultCallback2 callback) {
        // PixelCopy with a SurfaceView source needs API 26.
        if (Build.VERSION.SDK_INT < 26) {
            callback.onFinished("failed", "screenshot_error: sdk");
            return;
        }
        SurfaceView surfaceView = (SurfaceView) this.container;
        int width = surfaceView.getWidth();
        int height = surfaceView.getHeight();
        // A zero size or an invalid surface would make the copy fail, so it is reported before any
        // allocation.
        if (width <= 0 || height <= 0 || !surfaceView.getHolder().getSurface().isValid()) {
            callback.onFinished("failed", "screenshot_error: no_surface");
            return;
        }

        Bitmap bitmap;
        try {
            // ARGB_8888 uses 4 bytes per pixel. At 1920x1080 that is 8,294,400 bytes, so Throwable
            // is caught to include OutOfMemoryError.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            callback.onFinished("failed", "screenshot_error: memory");
            return;
        }
        Intrinsics.checkNotNull(bitmap);
        try {
            // On success the bitmap goes to ScreenshotCopyListener. It is recycled here only when
            // the request itself throws.
            PixelCopy.request(surfaceView, bitmap, new ScreenshotCopyListener(requestId, bitmap, this, callback), new Handler(Looper.getMainLooper()));
        } catch (Throwable e) {
            bitmap.recycle();
            callback.onFinished("failed", "screenshot_error: " + e.getClass().getSimpleName());
        }
    }

    /**
     * The prepared flag makes a second stop a no-op. With a positive transition, the entry stays
     * in the map during the fade and the MenuAction is run at its end. Otherwise the entry is
     * released at once.
     */
    public void stopVideo(String videoId, int transitionMs) {
        Intrinsics.checkNotNullParameter(videoId, "id");
        HashMap players = (HashMap) this.players;
        PlayerSurface playerSurface = (PlayerSurface) players.get(videoId);
        if (playerSurface == null || playerSurface.prepared) {
            return;
        }
        playerSurface.prepared = true;
        try {
            MediaPlayer mediaPlayer = playerSurface.player;
            if (mediaPlayer != null) mediaPlayer.pause();
        } catch (Exception ignored) {}

        if (transitionMs > 0) {
            MenuAction callback = new MenuAction(this, playerSurface, 3);
            animateAlpha(playerSurface.container, 0.0f, transitionMs, callback);
        } else {
            releaseEntry(playerSurface);
        }
    }

    public void stopAllExcept(String keepVideoId) {
        // The keys are copied first because stopVideo can remove map entries, which would break
        // iteration over the live key set.
        Iterable videoIds = new ArrayList(((HashMap) this.players).keySet());
        ArrayList videoIdsToStop = new ArrayList();
        for (Object key : videoIds) {
            String current = (String) key;
            if (!Intrinsics.areEqual(current, keepVideoId)) {
                videoIdsToStop.add(key);
            }
        }
        for (String videoId : (ArrayList<String>) videoIdsToStop) {
            Intrinsics.checkNotNull(videoId);
            stopVideo(videoId, 0);
        }
    }
}
