/*
 * Routes asynchronous results to the activity by kind. Player-mode results either show the mode,
 * resolve the current URL with a no-film key, or post numbered activity tasks. The Boolean branch
 * clears the device token, switches to the film player, or fetches a package whose result comes
 * back through a new kind-5 callback.
 */
package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import no.noviera.player.MainActivity;

/**
 * One callback type serves several result handlers: kind selects the branch. Kinds 0 to 5 expect a
 * non-null PlaybackMode2, and any other kind expects a Boolean.
 */
public final class ResultCallback extends Lambda<Object> implements Function1<Object, Object> {
    public final int kind;
    public final MainActivity activity;
    public final String source;

    public ResultCallback(MainActivity activity, String source, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public final Object invoke(Object object) {
        // Every branch returns Unit. A null mode result makes checkNotNullParameter throw before
        // any call on the activity.
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                PlaybackMode2 mode = (PlaybackMode2)object;
                Intrinsics.checkNotNullParameter(mode, "result");
                MainActivity.showPlayerMode(activity, mode, source);
                break;
            case 1:
                PlaybackMode2 result = (PlaybackMode2)object;
                Intrinsics.checkNotNullParameter(result, "result");
                MainActivity layoutCurrent = MainActivity.currentActivity;
                activity.currentUrl(result, source, "no_film_for_this_layout");
                // Only a PLAY result schedules task 21, which runs 900 ms later on the
                // main handler.
                if (result == PlaybackMode2.PLAY) {
                    activity.mainHandler.postDelayed(new MainActivityTask(activity, 21), 900L);
                }
                break;
            // Handled the same way as kind 0.
            case 2:
                PlaybackMode2 mode2 = (PlaybackMode2)object;
                Intrinsics.checkNotNullParameter(mode2, "result");
                MainActivity.showPlayerMode(activity, mode2, source);
                break;
            case 3:
                PlaybackMode2 mode3 = (PlaybackMode2)object;
                Intrinsics.checkNotNullParameter(mode3, "result");
                // For WEB, the mode is not shown. Instead, task 24 is posted to the main handler
                // with a 10 s delay. Kind 4 below posts task 25 with no delay.
                if (mode3 == PlaybackMode2.WEB) {
                    activity.mainHandler.postDelayed(new MainActivityTask(activity, 24), 10000L);
                } else {
                    MainActivity.showPlayerMode(activity, mode3, source);
                }
                break;
            case 4:
                PlaybackMode2 mode4 = (PlaybackMode2)object;
                Intrinsics.checkNotNullParameter(mode4, "result");
                if (mode4 == PlaybackMode2.WEB) {
                    activity.mainHandler.post(new MainActivityTask(activity, 25));
                } else {
                    MainActivity.showPlayerMode(activity, mode4, source);
                }
                break;
            case 5:
                PlaybackMode2 iMode = (PlaybackMode2)object;
                Intrinsics.checkNotNullParameter(iMode, "result");
                MainActivity screenCurrent = MainActivity.currentActivity;
                // Same as kind 1 but with the screen key and no follow-up task.
                activity.currentUrl(iMode, source, "no_film_for_this_screen");
                break;
            default:
                Boolean ready = (Boolean)object;
                MainActivity mainActivity = activity;
                // If ready is false, only the device token is cleared. If true, the activity
                // enters the film player when extractAnalysis accepts it, or otherwise re-fetches
                // from the base URL.
                if (!ready.booleanValue()) {
                    MainActivity tokenCurrent = MainActivity.currentActivity;
                    mainActivity.clearDeviceToken();
                } else if (PlayerHelper.extractAnalysis(mainActivity)) {
                    // Both flags are set on this thread before task 26 is posted, so they are
                    // already in place when the handler runs it.
                    mainActivity.filmPlayerActive = true;
                    mainActivity.filmMode = false;
                    mainActivity.mainHandler.post(new MainActivityTask(mainActivity, 26));
                } else {
                    String url = MainActivity.baseUrl();
                    String requestSource = source;
                    PlaybackMode2 previous = mainActivity.playerMode;
                    ResultCallback callback = new ResultCallback(mainActivity, requestSource, 5);
                    Intrinsics.checkNotNullParameter(previous, "previous");
                    // The fetch is called with zero delay and the current playerMode as previous.
                    // The kind-5 callback then resolves the URL with the no_film_for_this_screen
                    // key.
                    TemplateLabSupport.fetchPackage(mainActivity, url, requestSource, 0L, previous, callback);
                }
                break;
        }
        return unit;
    }
}
