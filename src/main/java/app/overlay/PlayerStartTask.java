/*
 * Runs the first player package download off the UI thread, settles on a PlaybackMode2, and posts
 * a ResultDispatcher to the UI thread with that mode, startTime and onDone. The result starts as
 * WEB. It keeps that value if the outcome branch leaves it unchanged, or if an exception other
 * than IncompatibleException stops the work. A 404 answer also clears the package cache and
 * deletes the packages and player folders under state.cacheDir.
 */
package app.overlay;

import android.app.Activity;

import kotlin.NoWhenBranchMatchedException;
import app.layout.AssetSceneLoader;
import b.DirTask;
import kotlin.io.FilesKt;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Downloads the player package at start-up, retrying transient failures,
 * and hands the resulting start mode to the UI thread. */
public final class PlayerStartTask implements Runnable {
    public final Activity activity;
    public final AssetSceneLoader state;
    public final UpdateRequest client;
    public final Function1 onDone;
    public final long startTime;

    public PlayerStartTask(Activity activity, AssetSceneLoader state,
                          UpdateRequest client, Function1 onDone, long startTime) {
        this.activity = activity;
        this.state = state;
        this.client = client;
        this.onDone = onDone;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        Ref.ObjectRef result = new Ref.ObjectRef();
        PlaybackMode2 mode = PlaybackMode2.WEB;
        result.element = mode;
        try {
            File filesDir = activity.getFilesDir();
            AppHooks.callback = new DirTask(2, filesDir);
            // Playability is sampled before any download, so a failed download can still count as
            // usable when content was playable both before and after.
            boolean connectedAtStart = TemplateLabSupport.isPlayable(state);
            Object downloaded = client.refreshPackages("en", true).getFirst();
            PlayerUtil error = client.lastResult;
            // A missing lastResult is treated as a ReasonError with code 0, which keeps the retry
            // loop running.
            if (error == null) {
                error = new ReasonError("no answer", 0);
            }
            int attempts = 0;
            // Retry up to five times unless the server answered 401, 403 or 404.
            while (downloaded == null && error instanceof ReasonError) {
                int status = ((ReasonError) error).code;
                // At most five retries follow the first attempt, with 4 seconds between them, so a
                // failing start waits about 20 seconds; an interrupt only cuts a sleep short.
                if (status == 401 || status == 403 || status == 404 || attempts >= 5) {
                    break;
                }
                attempts++;
                System.out.println("TplPlayer first download failed (" + TemplateLabSupport.describe(error)
                        + "), retry " + attempts);
                try {
                    Thread.sleep(4000L);
                } catch (InterruptedException ignored) {
                }
                downloaded = client.refreshPackages("en", true).getFirst();
                error = client.lastResult;
                if (error == null) {
                    error = new ReasonError("no answer", 0);
                }
            }
            if (error instanceof ReasonError && ((ReasonError) error).code == 404) {
                // Unknown to the server: drop the cached content.
                ((HashMap) state.packageCache).clear();
                File baseDir = (File) state.cacheDir;
                FilesKt.deleteRecursively(new File(baseDir, "packages"));
                FilesKt.deleteRecursively(new File(baseDir, "player"));
            }
            boolean usable;
            // The second isPlayable check runs after any 404 cleanup; a download, or content
            // playable both times, counts as usable unless the answer was 404.
            if (downloaded == null && (!connectedAtStart || !TemplateLabSupport.isPlayable(state))) {
                usable = false;
            } else {
                usable = !(error instanceof ReasonError && ((ReasonError) error).code == 404);
            }
            switch (TemplateLabSupport.decideOutcome(error, usable).ordinal()) {
                case 0:
                    // Either way, mode ends as what cachedMode(state) returns.
                    PlaybackMode2 cached = TemplateLabSupport.cachedMode(state);
                    mode = PlaybackMode2.PLAY;
                    if (cached != mode) {
                        mode = TemplateLabSupport.cachedMode(state);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    mode = PlaybackMode2.INCOMPATIBLE;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            result.element = mode;
            TemplateLabSupport.describe(error);
            Objects.toString(result.element);
        } catch (Throwable t) {
            // Only IncompatibleException changes the result here; other failures keep the last
            // value, which is WEB unless the outcome was already stored.
            if (t instanceof IncompatibleException) {
                result.element = PlaybackMode2.INCOMPATIBLE;
            } else {
                t.toString();
            }
        }
        // ResultDispatcher treats startTime as the time before which a PLAY result is not started.
        activity.runOnUiThread(new ResultDispatcher(result, startTime, activity, onDone));
    }
}
