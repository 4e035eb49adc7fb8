package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.layout.AssetSceneLoader;
import com.sun.net.httpserver.HttpServer;
import no.noviera.player.TestServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under jobs 35 and 36: the start decision, the package store, media checks and the blocks. */
@RunWith(RobolectricTestRunner.class)
public class FilmPackageRulesTest {
    private static final String SERVER = "http://127.0.0.1:" + TestServer.PORT;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String pkg(String labels, String contract) {
        return "{\"schema\":\"nvf.package/1\",\"locale\":\"en\",\"reference_contract\":\"" + contract + "\","
                + "\"bundle\":{\"schema\":\"nvf.bundle/1\",\"lists\":{},\"labels\":{" + labels + "}},"
                + "\"playlist\":{\"schema\":\"nvf.playlist/1\",\"scenes\":[{\"scene_key\":\"a\"}]},"
                + "\"frame\":{\"schema\":\"nvf.frame/1\"},\"defs\":{\"a\":{}},\"palettes\":{\"p\":{}},\"media\":{}}";
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static UpdateRequest sync(File dir, String base, String token) {
        return new UpdateRequest(new HttpFetcher(), new AssetSceneLoader(dir), base, token, false, 0);
    }

    @Test
    public void startModeIsPlayForAStoredPackageWebWhenBlockedAndIncompatibleForPremiumWithoutTheContract() throws Exception {
        File dir = tmp.newFolder();
        assertEquals(PlaybackMode2.WEB, TemplateLabSupport.cachedMode(new AssetSceneLoader(dir)));
        write(new File(dir, "packages/nvf-en.json"), pkg("\"next\":\"Next\"", "none"));
        assertEquals(PlaybackMode2.PLAY, TemplateLabSupport.cachedMode(new AssetSceneLoader(dir)));
        write(new File(dir, "packages/nvf-en.json"), pkg("\"nvf.premium.menu\":\"Menu\"", "none"));
        assertEquals(PlaybackMode2.INCOMPATIBLE, TemplateLabSupport.cachedMode(new AssetSceneLoader(dir)));
        write(new File(dir, "reference.blocked"), "gone");
        assertEquals(PlaybackMode2.WEB, TemplateLabSupport.cachedMode(new AssetSceneLoader(dir)));
    }

    @Test
    public void packageIsSavedWithItsEtagAndA304KeepsIt() throws Exception {
        TestServer.start();
        File dir = tmp.newFolder();
        UpdateRequest sync = sync(dir, SERVER, "stub-device-token-1");
        assertTrue(sync.fetchPackage("en") instanceof SessionState);
        assertTrue(new File(sync.mediaStore.etagDir(), "nvf-en.etag").isFile());
        assertEquals(StoppedState.INSTANCE, sync.fetchPackage("en"));
        assertNotNull(new AssetSceneLoader(dir).loadLocaleCache("en"));
    }

    @Test
    public void mediaIsKeptOnlyWhenItsSha256StartsWithTheHexIdOfItsName() throws Exception {
        byte[] body = "picture".getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b & 0xff));
        // a media host whose files are all the same picture
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        media.start();
        try {
            UpdateRequest sync = sync(tmp.newFolder(), "http://127.0.0.1:" + media.getAddress().getPort(), "t");
            AssetSceneLoader store = sync.mediaStore;
            String good = "/player/media/" + hex.substring(0, 16) + ".png";
            String bad = "/player/media/0000000000000000.png";
            assertEquals(NoTransition.INSTANCE, sync.downloadMedia(good));
            assertEquals(FileStatus.OK, store.verifyCachedFile(good, 0L));
            assertTrue(sync.downloadMedia(bad) instanceof SettingsWrapper);
            assertFalse(store.cacheFileFor(bad).exists());
            Files.write(store.cacheFileFor(good).toPath(), "other".getBytes(StandardCharsets.UTF_8));
            assertEquals(FileStatus.CORRUPT, store.verifyCachedFile(good, 0L));
        } finally {
            media.stop(0);
        }
    }

    @Test
    public void goneBlocksTheStoreUntilALaterPackageIsSaved() throws Exception {
        TestServer.start();
        File dir = tmp.newFolder();
        assertEquals(IdleState.INSTANCE, sync(dir, SERVER, "stub-device-token-2").fetchPackage("en"));
        assertTrue(new File(dir, "reference.blocked").isFile());
        assertTrue(sync(dir, SERVER, "x").isBlocked());
        UpdateRequest ok = sync(dir, SERVER, "stub-device-token-1");
        assertTrue(ok.fetchPackage("en") instanceof SessionState);
        assertFalse(new File(dir, "reference.blocked").exists());
        assertFalse(ok.isBlocked());
    }

    @Test
    public void a404AtStartWipesTheCachedPackagesAndMedia() throws Exception {
        TestServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = tmp.newFolder();
        write(new File(dir, "packages/nvf-en.json"), pkg("", "none"));
        write(new File(dir, "player/media/0123456789abcdef.png"), "x");
        // no package endpoint under this path: the server answers 404
        UpdateRequest sync = sync(dir, SERVER + "/unknown", "stub-device-token-1");
        AtomicReference<Object> mode = new AtomicReference<>();
        new PlayerStartTask(activity, sync.mediaStore, sync, m -> {
            mode.set(m);
            return Unit.INSTANCE;
        }, 0L).run();
        assertFalse(new File(dir, "packages").exists());
        assertFalse(new File(dir, "player").exists());
        assertEquals(PlaybackMode2.WEB, mode.get());
    }
}
