package app.overlay;

import android.app.Activity;
import android.content.Intent;

import app.layout.AssetSceneLoader;

import java.io.File;

import kotlin.jvm.functions.Function1;
import no.noviera.player.MainActivity;
import no.noviera.player.TplLabActivity;

/**
 * Film (nvf) mode start: fetches the film package on a thread (PlayerStartTask), decides between
 * PLAY, WEB and INCOMPATIBLE, and starts TplLabActivity for PLAY. onDone gets the mode.
 */
public final class TemplateLabSupport {
    /** Request code of TplLabActivity; it finishes with result 20055 when the film is blocked. */
    public static final int REQUEST_LAB = 7;

    private TemplateLabSupport() {
    }

    /** The film store of the app: files/tpl/nvf. */
    public static AssetSceneLoader storeFor(Activity act) {
        return new AssetSceneLoader(new File(act.getFilesDir(), "tpl/nvf"));
    }

    /** A film can play from the store: it is not blocked and holds the "en" package. */
    public static boolean isPlayable(AssetSceneLoader store) {
        return cachedMode(store) == PlaybackMode2.PLAY;
    }

    /** PLAY with a stored package, INCOMPATIBLE when it is refused, else (also blocked) WEB. */
    public static PlaybackMode2 cachedMode(AssetSceneLoader store) {
        try {
            return store.loadLocaleCache("en") != null ? PlaybackMode2.PLAY : PlaybackMode2.WEB;
        } catch (TitledRecord blocked) {
            return PlaybackMode2.WEB;
        } catch (IncompatibleException refused) {
            return PlaybackMode2.INCOMPATIBLE;
        }
    }

    public static PlaybackMode2 statusFor(Activity act) {
        return cachedMode(storeFor(act));
    }

    /** PLAY (ordinal 0) when the content is usable, else WEB. */
    public static PlaybackMode2 decideOutcome(PlayerUtil error, boolean usable) {
        return usable ? PlaybackMode2.PLAY : PlaybackMode2.WEB;
    }

    /** A short text for a fetch result, for the log. */
    public static String describe(PlayerUtil result) {
        if (result instanceof ReasonError) {
            return ((ReasonError) result).reason;
        }
        if (result instanceof MessageState) {
            return ((MessageState) result).tag;
        }
        if (result instanceof SettingsWrapper) {
            return describe(((SettingsWrapper) result).parent);
        }
        if (result instanceof IdleState) {
            return "blocked";
        }
        if (result instanceof StoppedState) {
            return "not modified";
        }
        if (result instanceof SessionState) {
            return "new package";
        }
        return String.valueOf(result);
    }

    /**
     * Fetches the "en" package and its languages on thread "nvf-start"; the mode goes to onDone on
     * the UI thread, PLAY not before deadline (wall-clock ms).
     */
    public static void fetchPackage(Activity act, String baseUrl, String token, long deadline, PlaybackMode2 previous,
                                    Function1 onDone) {
        AssetSceneLoader store = storeFor(act);
        UpdateRequest loader = new UpdateRequest(new HttpFetcher(), store, baseUrl, token != null ? token : "", false, 0);
        System.out.println("TplPlayer package fetch (mode was " + previous + ")");
        Thread thread = new Thread(new PlayerStartTask(act, store, loader, onDone, deadline), "nvf-start");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts TplLabActivity in film player mode; onDone gets PLAY, or WEB when it cannot start. */
    public static void startTemplateLab(Activity act, Function1 onDone) {
        String token = act.getSharedPreferences("noviera", 0).getString("device_token", null);
        Intent intent = new Intent(act, TplLabActivity.class)
                .putExtra("source", "nvf")
                .putExtra("channel", "en")
                .putExtra("baseUrl", MainActivity.baseUrl())
                .putExtra("tpl_player", 1);
        if (token != null) {
            intent.putExtra("token", token);
        }
        try {
            act.startActivityForResult(intent, REQUEST_LAB);
        } catch (Throwable t) {
            System.out.println("TplPlayer lab not started: " + t);
            onDone.invoke(PlaybackMode2.WEB);
            return;
        }
        onDone.invoke(PlaybackMode2.PLAY);
    }
}
