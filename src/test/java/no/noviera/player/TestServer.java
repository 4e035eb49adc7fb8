package no.noviera.player;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.os.Looper;

import app.overlay.JsBridge;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the stand-in server (stubs/PlayerServer.java, with the test class path for its zxing jar) on the port that assets/player-config.json names,
 * once for the test JVM; a server already listening there is used as it is. Starts MainActivity against it and lets the clock run.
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
            ((JsBridge) shadowOf(first.web).getJavascriptInterface(MainActivity.BRIDGE_NAME)).saveToken(first.bridgeKey, token);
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
}
