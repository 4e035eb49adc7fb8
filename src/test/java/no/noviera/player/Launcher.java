package no.noviera.player;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ImageReader;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity under Robolectric (the host standing in for the device) and lets its main looper
 * run. It does the device's part (README, Start): animations are off (as a screen's developer setting turns them off),
 * the window is out of touch mode (a remote works the screen), the page's load finishes, and the app's own activities
 * that the app starts open on top (the film draws on its surface, which the PNG shows), a TextureView gets its surface once it is
 * laid out, the media player knows each clip a page names (TestServer.clips), and each script the app runs in the page is printed.
 * Standard input takes one command a line: a key name (UP, DOWN, LEFT, RIGHT, CENTER for the remote's D-pad,
 * ENTER, MENU, BACK, 0-9, or any KEYCODE_ name) is pressed on the window on top, "bridge METHOD ARG..." calls the page's
 * JavaScript bridge as the page would (with the key MainActivity gave the page), "recreate" restarts the
 * activity, "png FILE" writes the window on top as a PNG, "wait SECONDS" lets the app run, "quit" (or the end of
 * input) writes the final PNG and stops. Robolectric's WebView runs no JavaScript, hence "bridge".
 * Run by start.sh through JUnitCore: -Dplayer.png=FILE names the final PNG.
 * "provision" gives the host what a provisioned screen holds for the YouTube jobs (TestServer.provision).
 * The device's package installer asks once to confirm a session the app commits (TestServer.InstallerSession); its confirm screen,
 * once the app hands it on, is taken as confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = {TestServer.InstallerSession.class, Launcher.PageWebView.class, YouTubeTv.ForceStop.class})
public class Launcher {

    /** The activities shown, the one on top last, with the request code each was started for (-1: none). */
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private final List<Integer> requests = new ArrayList<>();
    /** The film's surface, which the device composes under the film's window. */
    private final Bitmap surface = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
    /** The film's view while its surface exists. */
    private SurfaceView filmShown;

    @Test
    public void run() throws Exception {
        ValueAnimator.setDurationScale(0f);
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        TestServer.clips();
        open(MainActivity.class, null, -1);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("player started; type key names, png FILE, wait SECONDS or quit");
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            run(Duration.ofMillis(50));
            if (line == null || line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            if (w[0].equals("quit")) break;
            if (w[0].equals("bridge") && w.length > 1) {
                System.out.println("bridge " + w[1] + " -> " + callBridge(main(), w));
                if (w[1].startsWith("nativeVideo")) showVideos();
            } else if (w[0].equals("provision")) {
                TestServer.provision(main());
                System.out.println("provisioned: YouTube TV app, privileged permissions, overlays, freeform windows");
            } else if (w[0].equals("recreate")) {
                // a new window is drawn at once, as Robolectric's recreate wants, once the film's surface is gone and its last frame drawn
                surface(filmShown, false);
                filmShown = null;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                ShadowChoreographer.setPaused(false);
                for (ActivityController<? extends Activity> c : shown) if (c.get() instanceof MainActivity) loadPage((MainActivity) c.recreate().get());
                ShadowChoreographer.setPaused(true);
                System.out.println("recreated");
            } else if (w[0].equals("png") && w.length > 1) {
                writePng(w[1]);
            } else if (w[0].equals("wait") && w.length > 1) {
                // the app's clock runs the seconds asked for, however long its steps take here
                for (long left = (long) (Double.parseDouble(w[1]) * 1000); left > 0; left -= 50) run(Duration.ofMillis(50));
            } else {
                String name = w[0].toUpperCase().matches("UP|DOWN|LEFT|RIGHT|CENTER") ? "DPAD_" + w[0].toUpperCase() : w[0].toUpperCase();
                int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    System.out.println("unknown command: " + line);
                    continue;
                }
                press(top(), code);
                System.out.println("key " + KeyEvent.keyCodeToString(code));
            }
        }
        writePng(System.getProperty("player.png", "target/player.png"));
    }

    /**
     * A remote key on the window of [activity], as the window's input stage hands it on: the activity's focus is the window's (Robolectric's
     * Activity.getCurrentFocus() is a field), and a D-pad arrow that no view took moves the focus to the next view that way.
     */
    static void press(Activity activity, int code) {
        View focused = activity.getWindow().getDecorView().findFocus();
        shadowOf(activity).setCurrentFocus(focused);
        boolean used = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View next = used || direction == 0 || focused == null ? null : focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private Activity top() {
        return shown.get(shown.size() - 1).get();
    }

    /** The newest MainActivity: the page the bridge and recreate go to. */
    private MainActivity main() {
        for (int i = shown.size() - 1; ; i--) if (shown.get(i).get() instanceof MainActivity) return (MainActivity) shown.get(i).get();
    }

    /** Calls the bridge method w[1] with the page's key and the words after it, converted to its parameter types. */
    private static Object callBridge(MainActivity activity, String[] w) throws Exception {
        Object bridge = shadowOf(activity.web).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        for (Method m : bridge.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(w[1]) || types.length != w.length - 1) continue;
            Object[] args = new Object[types.length];
            args[0] = activity.bridgeKey;
            for (int i = 1; i < types.length; i++) {
                String v = w[i + 1];
                args[i] = types[i] == int.class ? Integer.valueOf(v) : types[i] == long.class ? Long.valueOf(v)
                        : types[i] == double.class ? Double.valueOf(v) : types[i] == boolean.class ? Boolean.valueOf(v) : v;
            }
            return m.invoke(bridge, args);
        }
        return "no such bridge method";
    }

    /**
     * Real time passes for the app's threads while the main looper's clock follows it. Then the host does the system's part:
     * an activity of the app that the app started opens on top of the others (MainActivity is singleTask: a shown one comes
     * back with the intent), the one on top that finished closes and hands its result back, and the film draws on its surface.
     * An activity of another app that the app starts is that app's: the YouTube TV app (YouTubeTv) plays the video it was opened for.
     */
    private void run(Duration step) throws Exception {
        Thread.sleep(step.toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(step);
        for (ShadowActivity.IntentForResult s; (s = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            ComponentName c = s.intent.getComponent();
            if (TestServer.InstallerSession.confirm(s.intent)) System.out.println("installer: confirmed the update, installed");
            if (c == null || !c.getPackageName().equals(top().getPackageName())) {
                YouTubeTv.open(top(), s.intent);
                continue;
            }
            int keep = (s.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 ? 0 : shown.size();
            for (int i = 0; keep > 0 && i < shown.size(); i++) {
                if (c.getClassName().equals(MainActivity.class.getName()) && shown.get(i).get() instanceof MainActivity) keep = i + 1;
            }
            boolean covered = keep < shown.size();
            close(keep);
            if (!shown.isEmpty() && top().getClass().getName().equals(c.getClassName())) {
                shown.get(shown.size() - 1).newIntent(s.intent);
                if (covered) shown.get(shown.size() - 1).restart().resume();
                continue;
            }
            if (!shown.isEmpty()) shown.get(shown.size() - 1).pause().stop();
            open(Class.forName(c.getClassName()).asSubclass(Activity.class), s.intent, s.requestCode);
        }
        while (shown.size() > 1 && top().isFinishing()) {
            Activity done = top();
            int request = requests.get(requests.size() - 1);
            close(shown.size() - 1);
            if (request >= 0) shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            shown.get(shown.size() - 1).restart().resume();
        }
        TestServer.giveSurfaces(top().getWindow().getDecorView());
        SurfaceView film = top() instanceof TplLabActivity ? ((TplLabActivity) top()).view : null;
        if (film != filmShown) {
            surface(filmShown, false);
            surface(filmShown = film, true);
        }
    }

    /** The compositor creates the surface of the film's window while it is on top, and destroys it when the window is covered or closed. */
    private static void surface(SurfaceView view, boolean created) {
        if (view == null) return;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            if (created) c.surfaceCreated(holder);
            else c.surfaceDestroyed(holder);
        }
    }

    /** The native videos over the page once the bridge call has run. */
    private void showVideos() throws Exception {
        run(Duration.ofMillis(50));
        System.out.println("native videos over the page: " + ((Map<?, ?>) main().nativeVideo.players).keySet());
    }

    /** Robolectric's WebView, which runs no JavaScript, showing each script the app runs in the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page runs " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * The device's part for a SurfaceView (the film's), given once it is made, before any command can ask for a copy: its holder has a valid
     * Surface (Robolectric's has none), an ImageReader's as the compositor takes one, holding [picture], which the view shows where it stands,
     * as the device composes the surface under the window: Robolectric's PixelCopy copies a SurfaceView as the view draws. The canvas the
     * holder locks draws into [picture].
     */
    static void giveSurface(SurfaceView view, Bitmap picture) {
        Surface surface = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), PixelFormat.RGBA_8888, 1).getSurface();
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockHardwareCanvas() {
                return new Canvas(picture);
            }
        };
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(holder::addCallback);
        ReflectionHelpers.setField(shadowOf(view), "fakeSurfaceHolder", holder);
        BitmapDrawable shown = new BitmapDrawable(view.getResources(), picture);
        view.getOverlay().add(shown);
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> shown.setBounds(0, 0, right - left, bottom - top));
    }

    private void open(Class<? extends Activity> type, Intent intent, int request) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get() instanceof TplLabActivity) giveSurface(((TplLabActivity) controller.get()).view, surface);
        shown.add(controller.start().postCreate(null).resume().visible().topActivityResumed(true));
        requests.add(request);
        System.out.println("opened " + type.getSimpleName());
        if (top() instanceof MainActivity) loadPage((MainActivity) top());
    }

    /** The WebView engine's part, which Robolectric's leaves out: the page loaded in onCreate finishes loading, and so will those loaded later. */
    private static void loadPage(MainActivity activity) {
        shadowOf(activity.web).performSuccessfulPageLoadClientCallbacks();
        shadowOf(activity.web).getWebViewClient().onPageStarted(activity.web, activity.web.getUrl(), null);
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, activity.web.getUrl());
    }

    /** Closes the activities above the first [keep]; only the one on top was resumed. */
    private void close(int keep) {
        for (boolean first = true; shown.size() > keep; first = false) {
            ActivityController<? extends Activity> c = shown.remove(shown.size() - 1);
            requests.remove(requests.size() - 1);
            (first ? c.pause().stop() : c).destroy();
            System.out.println("closed " + c.get().getClass().getSimpleName());
        }
    }

    /** The window on top, with the film's surface where its view is, under the views over it. */
    private void writePng(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (top() instanceof TplLabActivity) {
            View film = ((TplLabActivity) top()).view;
            int[] at = new int[2];
            film.getLocationInWindow(at);
            canvas.drawBitmap(surface, null, new Rect(at[0], at[1], at[0] + film.getWidth(), at[1] + film.getHeight()), null);
            // the views over the film (the window overlay) stay over its surface
            ViewGroup parent = (ViewGroup) film.getParent();
            for (int i = parent.indexOfChild(film) + 1; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).getLocationInWindow(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                parent.getChildAt(i).draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
