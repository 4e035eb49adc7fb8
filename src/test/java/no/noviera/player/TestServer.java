package no.noviera.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import app.overlay.JsBridge;
import app.overlay.PlayerConfig;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the stand-in server (stubs/PlayerServer.java, with the test class path for its zxing jar) on the port that assets/player-config.json names,
 * once for the test JVM; a server already listening there is used as it is. Starts MainActivity against it, lets the clock run
 * and reads what the server kept.
 */
public final class TestServer {
    public static final int PORT = 8765;
    private static Process process;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (process != null || listening()) return;
        File java = new File(System.getProperty("java.home"), "bin/java");
        process = new ProcessBuilder(java.getPath(), "-cp", System.getProperty("java.class.path"), "stubs/PlayerServer.java", String.valueOf(PORT), "target/test-server-out")
                .redirectErrorStream(true).redirectOutput(new File("target/test-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 150 && !listening(); i++) Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * MainActivity as a boot finds it, started again after [token] is saved when one is given. With a token the window overlay's
     * backdrop pans and swaps pictures for ever, and each idle() would run those frames without end: animations are off then,
     * as a screen's developer setting can turn them off.
     */
    public static MainActivity startActivity(String token) throws Exception {
        start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (token != null) {
            MainActivity first = controller.get();
            bridge(first).saveToken(first.bridgeKey, token);
            controller.pause().stop().destroy();
            ValueAnimator.setDurationScale(0f);
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    /** Runs the main looper and its clock until [done], for up to 30 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * What a provisioned screen holds for the YouTube jobs, set on the host that stands in for it: the YouTube TV app (an activity
     * that views youtube.com links), the privileged permissions the hand-off and the region check, overlays, freeform windows, a boot count.
     * It also lets the app install packages (its self-update) and holds WRITE_SECURE_SETTINGS (the Options card's Enable ADB).
     */
    public static void provision(MainActivity a) {
        String yt = YouTubeTv.PACKAGE;
        ComponentName watch = new ComponentName(yt, yt + ".Watch");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(watch);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("www.youtube.com", null);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(watch, filter);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.MEDIA_CONTENT_CONTROL, Manifest.permission.DUMP,
                "android.permission.REAL_GET_TASKS", "android.permission.MANAGE_ACTIVITY_TASKS", "android.permission.FORCE_STOP_PACKAGES",
                Manifest.permission.WRITE_SECURE_SETTINGS);
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Global.putInt(a.getContentResolver(), "enable_freeform_support", 1);
        Settings.Global.putInt(a.getContentResolver(), "force_resizable_activities", 1);
        Settings.Global.putInt(a.getContentResolver(), "boot_count", 7);
    }

    /**
     * The device's package installer for a session of an app that is not yet its own installer of record, where Robolectric's session
     * answers a commit at once with no status: it asks once to confirm, answering the commit with STATUS_PENDING_USER_ACTION and the
     * intent of its confirm screen (the start and the tests name this shadow in their Config).
     */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        static final String CONFIRM_INSTALL = "android.content.pm.action.CONFIRM_INSTALL";
        private IntentSender statusReceiver;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            this.statusReceiver = statusReceiver;
            int session = ReflectionHelpers.getField(this, "sessionId");
            Intent confirm = new Intent(CONFIRM_INSTALL).setPackage("com.android.packageinstaller").putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
            answer(session, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        }

        private void answer(int session, int status, Intent fillIn) {
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, fillIn.putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                        .putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * The installer's confirm screen, opened with [intent], confirmed as the viewer does once: the session's package is installed and
         * the app hears STATUS_SUCCESS. False for any other intent.
         */
        public static boolean confirm(Intent intent) throws Exception {
            if (!CONFIRM_INSTALL.equals(intent.getAction())) return false;
            int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
            InstallerSession shadow = Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().openSession(session));
            shadow.answer(session, PackageInstaller.STATUS_SUCCESS, new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName()));
            return true;
        }
    }

    /** The TextureViews that got their surface; the system gives each one once. */
    private static final Set<TextureView> surfaced = Collections.newSetFromMap(new WeakHashMap<>());

    /** The system's part for [view] and the views in it: a TextureView shown and laid out gets its surface, as a device gives it at its first draw. */
    public static void giveSurfaces(View view) {
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) giveSurfaces(((ViewGroup) view).getChildAt(i));
        }
        TextureView.SurfaceTextureListener listener = view instanceof TextureView ? ((TextureView) view).getSurfaceTextureListener() : null;
        if (listener != null && view.isShown() && view.isLaidOut() && surfaced.add((TextureView) view)) {
            listener.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        }
    }

    /**
     * The device's media player finds the clip a page names, 10 s long, and reports as a device's does: prepared at once, its first frame
     * drawn 40 ms after it starts playing, and its end; a looping player starts it again (Robolectric's would post its next event twice).
     */
    public static void clips() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(10000, 0);
            clip.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            clip.scheduleEventAtOffset(10000, (player, shadow) -> {
                if (player.isLooping()) shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT);
            });
            return clip;
        });
    }

    /** The page's bridge object (window.NvBridge) of [a]. */
    public static JsBridge bridge(MainActivity a) {
        return (JsBridge) shadowOf(a.web).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /** A file's text, "" while there is none. */
    public static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }

    /** What the server kept in [file] since [since], a JSON object a line; start.sh's server keeps it in target/server-out. */
    public static List<JSONObject> records(String file, long since) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String dir : new String[]{"target/test-server-out", "target/server-out"}) {
            Path p = Path.of(dir, file);
            for (String line : Files.exists(p) ? Files.readAllLines(p) : List.<String>of()) {
                JSONObject o = new JSONObject(line);
                if (o.optLong("_at") >= since) out.add(o);
            }
        }
        return out;
    }

    /** The first record in [file] since [since] that [match]es, waited for as waitFor does. */
    public static JSONObject record(String file, long since, Predicate<JSONObject> match) throws Exception {
        JSONObject[] found = {null};
        waitFor(() -> {
            try {
                found[0] = records(file, since).stream().filter(match).findFirst().orElse(null);
            } catch (Exception e) {
                found[0] = null;
            }
            return found[0] != null;
        });
        if (found[0] == null) throw new AssertionError("nothing in " + file);
        return found[0];
    }

    /** The first telemetry event of [type] since [since]. */
    public static JSONObject telemetry(String type, long since) throws Exception {
        return record("telemetry.jsonl", since, o -> type.equals(o.optString("type")));
    }

    /** A rule for tests that read the server's records: the server runs, [since] is the test's start, and options a test set go after it. */
    public static final class Session extends ExternalResource {
        public long since;

        @Override
        protected void before() throws Throwable {
            start();
            since = System.currentTimeMillis();
        }

        /** The shipped options with [section] set to [value], for this test. */
        public void option(String section, JSONObject value) throws Exception {
            PlayerConfig.optionsCache = new JSONObject(PlayerConfig.config.getJSONObject("options").toString()).put(section, value);
        }

        @Override
        protected void after() {
            PlayerConfig.optionsCache = null;
        }
    }
}
