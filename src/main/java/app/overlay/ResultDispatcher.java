/*
 * Runs on the UI thread with the mode chosen at start-up: a PLAY result starts the template lab no
 * earlier than deadline, and other results go straight to onDone.
 */
package app.overlay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class ResultDispatcher implements Runnable {
    public final Ref.ObjectRef result;
    public final long deadline;
    public final Activity activity;
    public final Function1 onDone;

    public ResultDispatcher(Ref.ObjectRef result, long deadline, Activity activity, Function1 onDone) {
        this.result = result;
        this.deadline = deadline;
        this.activity = activity;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        Object res = result.element;
        if (res == PlaybackMode2.PLAY) {
            long now = System.currentTimeMillis();
            long delay = deadline - now;
            // With a deadline 2000 ms ahead, a TaskRunner is posted on the main looper to run in
            // 2000 ms; a past or current deadline starts the lab at once.
            if (delay > 0L) {
                new Handler(Looper.getMainLooper())
                    .postDelayed(new TaskRunner(activity, onDone, 11), delay);
            } else {
                TemplateLabSupport.startTemplateLab(activity, onDone);
            }
        } else {
            onDone.invoke(res);
        }
    }
}
