/*
 * Runs one of four MainActivity actions chosen by kind, with one string argument. Kind 0 clears
 * the stored restart reason, records a "restart_blocked" event and then either recreates the
 * activity or reloads its WebView. Kinds 1 and 2 show the offline fallback with differently shaped
 * reasons. Any other kind hands the string, as JSON text, to the native video overlay. Checked
 * exceptions raised inside run leave unwrapped through rethrow.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.webkit.WebView;

import no.noviera.player.MainActivity;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 have their own cases, and every other value takes the
     * default video branch.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * Holds a reason for kinds 0 to 2, but the default branch reads it as JSON text for the video
     * overlay.
     */
    public final String reason;

    public ActivityTask(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.reason = str;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    MainActivity activity = this.activity;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    String reason = this.reason;
                    Intrinsics.checkNotNullParameter(reason, "$reason");
                    // A finishing or destroyed activity is left alone, so no preference is
                    // removed, no event is recorded and nothing is recreated or reloaded.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    SharedPreferences sharedPreferences = activity.prefs;
                    if (sharedPreferences != null) {
                        // The stored reason is removed before the event is recorded; apply writes
                        // the change in the background rather than blocking this thread.
                        sharedPreferences.edit().remove("wd_reason").apply();
                        JSONObject event = new JSONObject().put("reason", reason);
                        Intrinsics.checkNotNullExpressionValue(event, "put(...)");
                        activity.recordEvent("restart_blocked", event);
                        // stopped is cleared before the restart itself, so the state is reset
                        // whether the activity is recreated or only reloaded.
                        activity.stopped = false;
                        // When interceptRequest is set, the whole activity is recreated instead of
                        // only reloading the page.
                        if (activity.interceptRequest) {
                            activity.recreate();
                            return;
                        }
                        // Any exception from the reload is swallowed, and the task ends quietly.
                        try {
                            WebView webView = activity.webView;
                            if (webView != null) {
                                webView.reload();
                                return;
                            } else {
                                // This exception is raised inside the try above, so a web view
                                // that was never set also ends the task quietly.
                                Intrinsics.throwUninitializedPropertyAccessException("web");
                                throw null;
                            }
                        } catch (Exception ignored) {
                            return;
                        }
                    } else {
                        // Unlike the web view case, prefs not being set propagates out of run
                        // through rethrow.
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }
                }
                case 1: {
                    MainActivity activity = this.activity;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    String reason = this.reason;
                    Intrinsics.checkNotNullParameter(reason, "$reason");
                    // The reason goes through unchanged, with the flag set to true.
                    activity.offlineFallbackShown(reason, true);
                    return;
                }
                case 2: {
                    MainActivity activity = this.activity;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    String reason = this.reason;
                    Intrinsics.checkNotNullParameter(reason, "$reason");
                    // Unlike case 1, the reason is passed through take with 40 and
                    // prefixed with "page_". The fallback is then shown with false instead of
                    // true.
                    String pageReason = "page_".concat(StringsKt.take(reason, 40));
                    // A 50-character reason becomes "page_" plus its first 40 characters, 45 in
                    // all. A reason of 40 characters or fewer is kept whole.
                    activity.offlineFallbackShown(pageReason, false);
                    return;
                }
                default: {
                    MainActivity activity = this.activity;
                    Intrinsics.checkNotNullParameter(activity, "this$0");
                    String json = this.reason;
                    // In this branch the stored string is JSON text, not a reason.
                    Intrinsics.checkNotNullParameter(json, "$json");
                    VideoOverlay videoOverlay = activity.nativeVideo;
                    if (videoOverlay != null) {
                        // The raw JSON string is handed over; parsing is left to the overlay.
                        videoOverlay.addVideo(json);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("nativeVideo");
                        throw null;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Routing through rethrow lets checked exceptions such as JSONException from put
            // escape run, whose signature declares none.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as it is. The declared
        // RuntimeException return only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
