package no.noviera.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts MainActivity under Robolectric (the host standing in for the device) and lets its main looper
 * run. Standard input takes one command a line: a key name (UP, DOWN, LEFT, RIGHT, CENTER, ENTER, MENU,
 * BACK, 0-9, or any KEYCODE_ name) is dispatched as a key press, "bridge METHOD ARG..." calls the page's
 * JavaScript bridge as the page would (with the key MainActivity gave the page), "recreate" restarts the
 * activity, "png FILE" writes the window as a PNG, "wait SECONDS" lets the app run, "quit" (or the end of
 * input) writes the final PNG and stops. Robolectric's WebView runs no JavaScript, hence "bridge".
 * Run by start.sh through JUnitCore: -Dplayer.png=FILE names the final PNG.
 * "provision" gives the host what a provisioned screen holds for the YouTube jobs (TestServer.provision).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Launcher {

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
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
                System.out.println("bridge " + w[1] + " -> " + callBridge(activity, w));
            } else if (w[0].equals("provision")) {
                TestServer.provision(activity);
                System.out.println("provisioned: YouTube TV app, privileged permissions, overlays, freeform windows");
            } else if (w[0].equals("recreate")) {
                activity = controller.recreate().get();
                System.out.println("recreated");
            } else if (w[0].equals("png") && w.length > 1) {
                writePng(activity, w[1]);
            } else if (w[0].equals("wait") && w.length > 1) {
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                while (System.currentTimeMillis() < end) run(Duration.ofMillis(50));
            } else {
                int code = KeyEvent.keyCodeFromString(w[0].startsWith("KEYCODE_") ? w[0] : "KEYCODE_" + w[0].toUpperCase());
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    System.out.println("unknown command: " + line);
                    continue;
                }
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                System.out.println("key " + KeyEvent.keyCodeToString(code));
            }
        }
        writePng(activity, System.getProperty("player.png", "target/player.png"));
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

    /** Real time passes for the app's threads while the main looper's clock follows it. */
    private static void run(Duration step) throws InterruptedException {
        Thread.sleep(step.toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(step);
    }

    private static void writePng(MainActivity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
