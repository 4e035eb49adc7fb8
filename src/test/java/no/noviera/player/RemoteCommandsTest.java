package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import app.overlay.CommandProcessor;
import app.overlay.CommandResult;
import app.overlay.FilmPlayerView;
import app.overlay.JsonParser;
import app.overlay.JsonValue;
import app.overlay.PlayerHelper;
import app.overlay.StringLambda;
import app.overlay.VideoOverlay;
import app.overlay.ViewListener;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 41 from the start: the film's remote command channel (device sync) against the stand-in server, on the start's screen with the
 * surface the start gives the film (Launcher.giveSurface). Its own sandbox (the instrumented package): in a shared one, a FilmPlayerView
 * keeps the shadow that an earlier test's film view got.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "app.overlay", qualifiers = "w1280dp-h720dp-land-mdpi")
public class RemoteCommandsTest {
    /** A screen no other test plays; the command is queued for it alone (screen 104), so no other film's command loop takes it. */
    static final String TOKEN = "stub-device-token-4";

    @Test
    public void aQueuedScreenshotCommandIsRunByTheFilmAndItsResultReported() throws Exception {
        TestServer.start();
        long since = System.currentTimeMillis();
        int id = queue("{\"type\":\"screenshot\",\"device\":104}");
        MainActivity activity = TestServer.startActivity(TOKEN);
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ActivityController<TplLabActivity> film = Robolectric.buildActivity(TplLabActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).create();
        Bitmap picture = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Launcher.giveSurface(film.get().view, picture);
        TplLabActivity lab = film.start().postCreate(null).resume().visible().get();
        File commands = new File(lab.getFilesDir(), "tpl/nvf-commands.txt");
        File log = new File(lab.getFilesDir(), "tpl-perf.log");
        // the surface's picture copied and uploaded as a JPEG, then done and reported (1): the server took the result
        JSONObject upload = TestServer.record("screenshots.jsonl", since, o -> String.valueOf(id).equals(o.optString("command_id")));
        int pixel = BitmapFactory.decodeFile("target/test-server-out/" + upload.getString("file")).getPixel(100, 100);
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
        TestServer.waitFor(() -> TestServer.read(commands).contains(id + "\tdone\t1\tscreenshot_saved"));
        assertTrue(TestServer.read(commands) + TestServer.read(log), TestServer.read(commands).contains(id + "\tdone\t1\tscreenshot_saved"));
        assertTrue(TestServer.read(log).contains("cmd: screenshot #" + id));
        assertEquals("nvf-cmd", lab.view.liveCommands.commandThread.getName());
        assertEquals("nvf-push", lab.view.liveCommands.pushThread.getName());
        lab.view.shutdown();
    }

    @Test
    public void aCommandSeenBeforeIsNotRunAgainAndAnUnknownOneFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "tpl/nvf-commands.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "5\tdone\t1\tapp_restarting\n");   // from before a restart
        FilmPlayerView view = new FilmPlayerView(app);
        CommandProcessor processor = new CommandProcessor(new PlayerHelper(), file, "http://127.0.0.1:9", TOKEN,
                new VideoOverlay(view, "http://127.0.0.1:9", TOKEN, new ViewListener(view, 0), new StringLambda(view, 4)),
                new ViewListener(view, 1), new StringLambda(view, 5));
        processor.handleCommand(command("{\"id\":5,\"type\":\"reboot\"}"));
        CommandResult old = processor.pendingMap.get(5);
        assertEquals("app_restarting", old.result);
        assertTrue(old.done);
        processor.handleCommand(command("{\"id\":6,\"type\":\"format_disk\"}"));
        CommandResult unknown = processor.pendingMap.get(6);
        assertEquals("failed", unknown.status);
        assertEquals("unknown_command: format_disk", unknown.result);
        assertTrue(processor.ready);
        assertTrue(TestServer.read(file).contains("6\tfailed\t0\tunknown_command: format_disk\n"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app_restarting", processor.pendingMap.get(5).result);
    }

    static JsonValue command(String json) {
        return new JsonValue(new JsonParser(json).readValue());
    }

    /** Queues a command on the stand-in server (POST /stub/command) and returns its id. */
    static int queue(String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.PORT + "/stub/command").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("id");
    }
}
