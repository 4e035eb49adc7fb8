/*
 * Turns calls from the activity into one Kotlin one-argument function, where kind, fixed at
 * construction, picks the branch that invoke runs. The branches hand on a result string, put the
 * screen to sleep, react to a pairing answer, route a key code or switch channel. Every branch
 * reads and writes state on the held MainActivity, and the branches that touch views must run on
 * the main thread, as Android requires. Any throwable, checked or not, leaves invoke unwrapped
 * through sneakyThrow.
 */
package app.overlay;

import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import no.noviera.player.MainActivity;

import org.json.JSONObject;

/** Callbacks handed out by MainActivity; [kind] selects which one runs. */
public final class ActivityActions extends Lambda implements Function1, Logger {
    public final int kind;
    public final MainActivity activity;

    public ActivityActions(MainActivity activity, int kind) {
        // super(1) gives the Kotlin lambda base its arity of one argument, matching Function1.
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object o) {
        try {
            // The argument type depends on kind: String for 0, Number for 1, 3 and 4, Boolean for
            // 2 and the default, and ListItem for 5; a wrong type fails at the cast.
            switch (kind) {
                case 0:
                    {
                        String r = (String) o;
                        activity.handleResult(r);
                        return Unit.INSTANCE;
                    }
                case 1:
                    {
                        long until = ((Number) o).longValue();
                        // Once the activity is finishing or destroyed, all sleep work is skipped,
                        // so no view is added to a dead window; the call still returns Unit.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            // A non-positive time means sleeping with no end.
                            if (until <= 0L) {
                                until = Long.MAX_VALUE;
                            }
                            // SharedPreferences keeps the end time, and an endless sleep is saved
                            // as Long.MAX_VALUE; apply writes in the background.
                            activity.prefs.edit().putLong("sleep_until", until).apply();
                            activity.awake = false;
                            activity.setMenuVisible(false);
                            // The overlay is built only the first time, and later sleeps reuse the
                            // one kept in sleepOverlay. Because it is clickable, it takes touches
                            // so they do not reach the views below.
                            if (activity.sleepOverlay == null) {
                                FrameLayout layout = new FrameLayout(activity);
                                layout.setBackgroundColor(-16777216);
                                layout.setClickable(true);
                                TextView view = new TextView(activity);
                                // An empty or missing sl_hint in menu_msgs falls back to the
                                // built-in hint.
                                String hint = PlayerConfig.getSectionString("menu_msgs", "sl_hint");
                                view.setText(hint.length() == 0 ? "Screen sleeps \u00b7 press OK to wake" : hint);
                                view.setTextColor(Color.argb(120, 255, 255, 255));
                                view.setTextSize(16.0F);
                                view.setGravity(Gravity.CENTER);
                                layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                // The hint stays for four seconds, then fades out over 1.2 seconds
                                // and leaves a blank screen.
                                view.animate().alpha(0.0F).setStartDelay(4000L).setDuration(1200L).start();
                                activity.rootView.addView(layout, PlayerHelper.layoutForRotation(layout, activity));
                                activity.sleepOverlay = layout;
                            }
                            try {
                                // Asks the page to pause only if it defines nvAppPause; a failure
                                // here is ignored, so the brightness and scheduling steps still
                                // run.
                                activity.web.evaluateJavascript("window.nvAppPause&&window.nvAppPause()", null);
                            } catch (Exception e) {}
                            try {
                                Window window = activity.getWindow();
                                // Brightness 0 dims the window as far as it allows, and the change
                                // only takes effect once the attributes are passed back through
                                // setAttributes.
                                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                                attributes.screenBrightness = 0.0F;
                                window.setAttributes(attributes);
                            } catch (Exception e) {}
                            // 0 in the event stands for "no end time".
                            JSONObject object = new JSONObject()
                                    .put("until", until != Long.MAX_VALUE ? until : 0L);
                            activity.logEvent("screen_sleep", object);
                            Handler handler = activity.mainHandler;
                            Runnable check = activity.sleepCheck;
                            // Removing any pending sleepCheck first keeps only one check queued,
                            // however often sleep is requested.
                            handler.removeCallbacks(check);
                            long delay;
                            if (until == Long.MAX_VALUE) {
                                delay = 60000L;
                            } else {
                                // The next check runs at the end time, but no sooner than 1 s and
                                // no later than 60 s away. For example, an end 5 s from now gives
                                // 5000 ms, an end 10 min away is capped at 60000 ms, and an end
                                // already past gives 1000 ms.
                                delay = Math.max(1000L, Math.min(until - System.currentTimeMillis(), 60000L));
                            }
                            handler.postDelayed(check, delay);
                        }
                        return Unit.INSTANCE;
                    }
                case 2:
                    // A false answer unpairs at once, while the default branch waits for three in
                    // a row.
                    if (!(Boolean) o) {
                        activity.unpair();
                    }
                    return Unit.INSTANCE;
                case 3:
                    {
                        int value = ((Number) o).intValue();
                        // Returns whatever handleKey returns instead of Unit, so the caller
                        // receives its result.
                        return MainActivity.handleKey(activity, value);
                    }
                case 4:
                    {
                        int value = ((Number) o).intValue();
                        return MainActivity.handleKey(activity, value);
                    }
                case 5:
                    {
                        ListItem item = (ListItem) o;
                        // The menu is hidden before the switch, so the new channel is shown
                        // without it.
                        activity.setMenuVisible(false);
                        activity.channels.select(item);
                        return Unit.INSTANCE;
                    }
                default:
                    {
                        boolean paired = (Boolean) o;
                        // Unpair only after three "not paired" answers in a row.
                        if (paired) {
                            // Any true answer clears the run; for example, false, false, true
                            // leaves the count at 0.
                            activity.unpairedCount = 0;
                        } else if (++activity.unpairedCount >= 3) {
                            // Only the third false in a row reaches this point, and the count is
                            // reset before unpairing so that a later run starts from zero.
                            activity.unpairedCount = 0;
                            activity.logEvent("unpaired_by_server", new JSONObject());
                            activity.unpair();
                        }
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable as it is, checked ones included, without wrapping
            // it.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
