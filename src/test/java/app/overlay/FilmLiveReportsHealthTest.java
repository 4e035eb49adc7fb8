package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.PixelCopy;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.noviera.player.RestartActivity;
import no.noviera.player.TestServer;
import no.noviera.player.TplLabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FilmLiveReportsHealthTest {

    /** A canvas that keeps the texts drawn on it. */
    static final class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        TextCanvas() {
            super(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.substring(start, end));
        }
    }

    /** The film view as MainActivity starts it (TemplateLabSupport.startTemplateLab) for a paired device. */
    private static FilmPlayerView startFilm() throws Exception {
        TestServer.start();
        ValueAnimator.setDurationScale(0f);   // the window overlay's backdrop over the film pans for ever, as TestServer.startActivity says
        Intent intent = new Intent().putExtra("source", "nvf").putExtra("channel", "en")
                .putExtra("baseUrl", "http://127.0.0.1:8765").putExtra("tpl_player", 1)
                .putExtra("token", "stub-device-token-1");
        return Robolectric.buildActivity(TplLabActivity.class, intent).setup().get().view;
    }

    private static void run(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void liveBoardDrawsTheNowServingNumberFromTheServer() throws Exception {
        FilmPlayerView view = startFilm();
        String number = null;
        TextCanvas canvas = new TextCanvas();
        for (int i = 0; i < 300 && (number == null || !canvas.texts.contains(number)); i++) {
            run(100);
            canvas = new TextCanvas();
            view.drawFrame(canvas, 1920, 1080);   // what doFrame does with the surface's canvas
            JsonValue queue = view.sessionCache.getData("queue", System.currentTimeMillis());
            number = queue != null ? queue.get("calls").item(0).get("n").asString("") : null;
        }
        assertTrue(canvas.texts.contains(number));
    }

    @Test
    public void theFilmsShowcaseSceneIsReportedToTheServerWhenItEnds() throws Exception {
        long since = System.currentTimeMillis();
        FilmPlayerView view = startFilm();                 // the stand-in's film: "welcome" 4 s, then the showcase "board" 4 s
        JSONObject seen = null;
        for (int i = 0; i < 300 && seen == null; i++) {
            run(100);
            view.drawFrame(new TextCanvas(), 1920, 1080);  // what doFrame does with the surface's canvas
            for (JSONObject report : TestServer.records("play-reports.jsonl", since)) {
                if ("[21,22]".equals(String.valueOf(report.getJSONObject("meta").optJSONArray("campaigns")))) seen = report;
            }
        }
        view.shutdown();
        JSONObject meta = seen.getJSONObject("meta");
        assertEquals("completed", meta.getString("result"));
        assertEquals(4000, meta.getInt("slot_ms"));
    }

    @Test
    public void showcaseReportIsWrittenThenUploadedAndRemoved() throws Exception {
        FilmPlayerView view = startFilm();
        JsonParser parser = new JsonParser("{\"fi_report\":{\"campaigns\":[11,12],\"event\":\"showcase_view\",\"uid_base\":\"b\"}}");
        parser.skipWhitespace();
        view.showcaseSlot = new ShowcaseSlot(PlayerUtil.parseFiReport(new JsonValue(parser.readValue())), 0f, "uid-p11", 15000f, 1L);
        view.reportSent = true;                  // an upload still running: the report waits in the queue
        view.finishSlot("completed", 15000f);    // the scene change closes the slot
        List<String> queued = view.reportQueue().readLines();
        assertEquals(1, queued.size());
        JSONObject report = new JSONObject(queued.get(0));
        assertEquals("showcase_view", report.getString("type"));
        assertEquals("/film", report.getString("page"));
        JSONObject meta = report.getJSONObject("meta");
        assertEquals("uid-p11", meta.getString("uid"));
        assertEquals("[11,12]", meta.getJSONArray("campaigns").toString());
        assertEquals("completed", meta.getString("result"));
        assertEquals(2, meta.getInt("uid_scheme"));
        view.reportSent = false;
        view.flushReports();                     // what the retry timer does
        for (int i = 0; i < 100 && !view.reportQueue().readLines().isEmpty(); i++) run(100);
        assertTrue(view.reportQueue().readLines().isEmpty());
    }

    @Test
    public void reportsRefusedByTheServerStayQueued() throws Exception {
        TestServer.start();
        File file = new File(Files.createTempDirectory("p11").toFile(), "fi-reports.jsonl");
        List<String> logged = new ArrayList<>();
        PlayReportQueue queue = new PlayReportQueue(file, new PlayerHelper(), new app.logging.Logger() {
            public void log(String line) { logged.add(line); }
            public void info(String line) { logged.add(line); }
        });
        queue.append("{\"type\":\"ad_play\",\"page\":\"/film\",\"meta\":{\"uid\":\"u1\"}}");
        queue.upload("http://127.0.0.1:8765/", "not-a-device");
        assertEquals(1, queue.readLines().size());
        assertEquals("[fi: 1 play report(s) kept for later]", logged.toString());
    }

    @Test
    public void stoppedFramesRestartTheProcessAndAreLogged() throws Exception {
        FilmPlayerView view = startFilm();
        view.surfaceCreated(view.getHolder());   // the surface arrives: the watchdog is armed
        assertTrue(view.frameWatchdog.isActive());
        boolean health = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) health |= t.getName().equals("film-health");
        assertTrue(health);
        Bitmap same = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        File log = new File(view.getContext().getFilesDir(), "film-health.log");
        // No frame comes any more; the 64x36 capture every 10 s finishes with the same picture.
        for (int i = 0; i < 8 && !log.isFile(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            new CaptureCallback(view, same.copy(Bitmap.Config.ARGB_8888, false)).onPixelCopyFinished(PixelCopy.SUCCESS);
        }
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("RECOVER level=PROCESS reason=frames_stopped state=static"));
        assertEquals(1, view.prefs().getInt("film_rec_natural", 0));
        assertEquals(RestartActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchdogFaultsOnlyAfterTheDeadlineAndStoppedFramesAskForTheProcess() {
        FrameHealth health = new FrameHealth();
        health.armedAt = 1000L;
        health.deadline = 31000L;
        health.lastProgressAt = 1000L;
        health.lastFrameAt = 40000L;
        assertTrue(health.check(30000L, 0) instanceof DefaultTransitions);
        FailedResult frozen = (FailedResult) health.check(50000L, 0);
        assertEquals("frozen_picture", frozen.reason);
        assertEquals(false, frozen.processLevel);
        FailedResult stopped = (FailedResult) health.check(90000L, 0);
        assertEquals("frames_stopped", stopped.reason);
        assertTrue(stopped.processLevel);
    }

    @Test
    public void recoveryEscalatesByLevelThenHolds() {
        PlaybackController budget = new PlaybackController();
        long now = 10_000_000L;
        ArrayList history = new ArrayList();
        assertEquals(TraceScope.SURFACE, ((FailureWithCause) budget.checkRestartBudget(now, history, TraceScope.SURFACE)).level);
        history.add(new kotlin.Pair(now - 60_000L, TraceScope.SURFACE));
        assertEquals(TraceScope.ACTIVITY, ((FailureWithCause) budget.checkRestartBudget(now, history, TraceScope.SURFACE)).level);
        history.add(new kotlin.Pair(now - 30_000L, TraceScope.ACTIVITY));
        assertEquals(TraceScope.PROCESS, ((FailureWithCause) budget.checkRestartBudget(now, history, TraceScope.SURFACE)).level);
        history.add(new kotlin.Pair(now - 10_000L, TraceScope.PROCESS));
        assertEquals("process restart too soon", ((WhyFailure) budget.checkRestartBudget(now, history, TraceScope.SURFACE)).why);
    }
}
