package no.noviera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.overlay.AppHooks;
import app.overlay.CacheStats;
import app.overlay.PlaybackMode2;
import app.overlay.TemplateLabSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 35 and 36 from the start: MainActivity with a device token fetches the film package and opens the film. */
@RunWith(RobolectricTestRunner.class)
public class FilmStartTest {

    @Test
    public void filmModeStartsTheLabForResult() throws Exception {
        MainActivity activity = TestServer.startActivity("stub-device-token-1");
        ShadowActivity shadow = shadowOf(activity);
        TestServer.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(TplLabActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(TemplateLabSupport.REQUEST_LAB, started.requestCode);
        assertEquals("nvf", started.intent.getStringExtra("source"));
        assertEquals(PlaybackMode2.PLAY, activity.playerMode);
        assertTrue(activity.filmPlayerActive);
        // one start only: the PLAY result reaching showPlayerMode does not open the lab a second time
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void packageAndMediaAreSyncedAtStartAndRepairedByTheLiveCheck() throws Exception {
        AppHooks.sink = null;
        MainActivity activity = TestServer.startActivity("stub-device-token-1");
        ShadowActivity shadow = shadowOf(activity);
        TestServer.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        File store = new File(activity.getFilesDir(), "tpl/nvf");
        assertTrue(new File(store, "packages/nvf-en.json").isFile());
        assertTrue(new File(store, "packages/nvf-nb.json").isFile());
        assertTrue(Files.readString(new File(store, "etags/nvf-en.etag").toPath()).startsWith("\""));
        CacheStats stats = AppHooks.sink;
        assertEquals(0, stats.missing + stats.failing);
        assertEquals(2, stats.packageCount);
        assertEquals(3, stats.cachedCount);
        // a picture lost on the device: the film's "nvf-live" check fetches it again
        File[] media = new File(store, "player/media").listFiles();
        assertEquals(3, media.length);
        assertTrue(media[0].delete());
        TplLabActivity lab = Robolectric.buildActivity(TplLabActivity.class, shadow.getNextStartedActivityForResult().intent)
                .setup().get();
        File log = new File(lab.getFilesDir(), "tpl-perf.log");
        TestServer.waitFor(() -> log.isFile() && TestServer.read(log).contains("nvf: repaired 1 picture(s)"));
        assertTrue(TestServer.read(log), TestServer.read(log).contains("nvf: repaired 1 picture(s)"));
        assertTrue(media[0].isFile());
        lab.view.shutdown();
        lab.finish();
    }
}
