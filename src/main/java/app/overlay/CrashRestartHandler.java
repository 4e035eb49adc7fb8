/*
 * Handles an uncaught exception by restarting the app unless it has crashed too often. It keeps a
 * comma-separated list of crash times in wd_hist and trims it to the last 30 minutes. It then
 * records the crash reason, time and count, starts RestartActivity in a new task with this process
 * id, and kills the current process. When crashes are too frequent, or any step throws, it passes
 * the exception to the previous default handler instead.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;
import no.noviera.player.MainActivity;
import no.noviera.player.RestartActivity;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class CrashRestartHandler implements Thread.UncaughtExceptionHandler {
    public final SharedPreferences prefs;
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashRestartHandler(SharedPreferences sp, Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.prefs = sp;
        this.context = context;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Context context = this.context;
        MainActivity activity = MainActivity.instance;
        String fallback = "";
        SharedPreferences prefs = this.prefs;
        Intrinsics.checkNotNullParameter(prefs, "$sp");
        restart: {
            try {
                long now = System.currentTimeMillis();
                String history = prefs.getString("wd_hist", "");
                // Parts that fail to parse as long, such as the single empty part of an empty
                // history, are dropped.
                Iterable parts = StringsKt.split(history == null ? "" : history, new char[]{','}, false, 0);
                ArrayList times = new ArrayList();
                for (String part : (Iterable<String>) parts) {
                    Long time = StringsKt.toLongOrNull(part);
                    if (time != null) {
                        times.add(time);
                    }
                }
                // Crashes within the last 30 minutes
                ArrayList recent = new ArrayList();
                for (Object time : times) {
                    if (now - ((Number) time).longValue() < 1800000L) {
                        recent.add(time);
                    }
                }
                PlayerUtil.parseSafeMode(prefs, "app_crash");
                // Too many recent crashes: leave it to the default handler
                if (recent.size() >= 3) {
                    Long last = (Long) CollectionsKt.lastOrNull(recent);
                    if (now - (last != null ? last.longValue() : 0L) < 600000L) {
                        break restart;
                    }
                }
                // The stored history keeps only the recent times plus now, so older entries are
                // dropped here.
                SharedPreferences.Editor editor = prefs.edit()
                        .putString("wd_hist", CollectionsKt.joinToString(CollectionsKt.plus(recent, now), ",", "", "", -1, "...", null));
                String simpleName = e.getClass().getSimpleName();
                String message = e.getMessage();
                editor.putString("wd_reason",
                        "app_crash: " + StringsKt.take(simpleName + " " + (message != null ? message : fallback), 80))
                        .putLong("wd_at", now).putInt("wd_count", recent.size() + 1).commit();
                // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a
                // non-activity context.
                context.startActivity(new Intent(context, RestartActivity.class)
                        .putExtra("player_pid", android.os.Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // The process is killed 300 ms after the restart request; if that returns, or
                // anything above throws, control falls to the default handler below.
                Thread.sleep(300L);
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception ignored) {
            }
        }
        Thread.UncaughtExceptionHandler handler = this.defaultHandler;
        if (handler != null) {
            handler.uncaughtException(thread, e);
        }
    }
}
