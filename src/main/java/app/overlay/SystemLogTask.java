/*
 * Runs one of six small jobs chosen by the kind code. Kinds 0 and 4 are long-running readers that
 * follow this process's logcat output for graphics error lines and post kinds 1 and 5 to the main
 * thread when they match. Kind 1 reports a lost GPU to the current MainActivity, kind 3 kills this
 * process, kind 2 returns without acting, and any other kind marks the active FilmPlayerView's
 * frame health as suspect.
 */
package app.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import no.noviera.player.MainActivity;
import no.noviera.player.RestartActivity;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.io.TextStreamsKt;

public final class SystemLogTask implements Runnable {
    public final int kind;

    public SystemLogTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = MainActivity.currentActivity;
                try {
                    // Follow this process's chromium errors and report a lost GPU context at most once a minute.
                    Process exec = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "brief", "-T", "1", "--pid", String.valueOf(android.os.Process.myPid()), "chromium:E", "*:S"});
                    InputStream inputStream = exec.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                    // The line sequence blocks while logcat waits for output, so this loop keeps
                    // the thread busy until the stream ends or reading fails.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    try {
                        long j = 0;
                        Iterator iterator = TextStreamsKt.lineSequence(bufferedReader).iterator();
                        while (iterator.hasNext()) {
                            String str = (String) iterator.next();
                            // The first phrase is matched ignoring case, the second only with
                            // exact case.
                            if (StringsKt.contains(str, "context lost", true) || StringsKt.contains(str, "Context reset detected", false)) {
                                long currentTimeMillis = System.currentTimeMillis();
                                // j starts at 0, so the first match always reports; later matches
                                // within 60 s of a report are dropped, so matches 10 s and 50 s
                                // after it are ignored and one at 61 s reports again.
                                if (currentTimeMillis - j >= 60000) {
                                    // Posted to the main looper so handleFault runs on the main
                                    // thread, not on this reader thread.
                                    new Handler(Looper.getMainLooper()).post(new SystemLogTask(1));
                                    j = currentTimeMillis;
                                }
                            }
                        }
                    } catch (Throwable readError) {
                        CloseableKt.closeFinally(bufferedReader, readError);
                        throw readError;
                    }
                    CloseableKt.closeFinally(bufferedReader, null);
                    // Reached only after the log stream ends; the logcat process is then
                    // destroyed.
                    exec.destroy();
                    return;
                } catch (Exception unused) {
                    return;
                }
            case 1:
                MainActivity mainActivity2 = MainActivity.currentActivity;
                if (mainActivity2 != null) {
                    mainActivity2.handleFault("gpu_lost", true);
                    return;
                }
                return;
            case 2:
                MainActivity mainActivity3 = MainActivity.currentActivity;
                return;
            case 3:
                int i = RestartActivity.REQUEST_CODE;
                // Kills this app's own process.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            case 4:
                try {
                    // Follow this process's renderer warnings for buffer failures.
                    Process exec2 = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "brief", "-T", "1", "--pid", String.valueOf(android.os.Process.myPid()), "OpenGLRenderer:W", "*:S"});
                    InputStream inputStream2 = exec2.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream2, "getInputStream(...)");
                    BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(inputStream2, Charsets.UTF_8), 8192);
                    try {
                        Iterator iterator2 = TextStreamsKt.lineSequence(bufferedReader2).iterator();
                        while (iterator2.hasNext()) {
                            String str2 = (String) iterator2.next();
                            // Every matching line posts a new health update; unlike kind 0 there
                            // is no rate limit here.
                            if (StringsKt.contains(str2, "dequeueBuffer failed", false) || StringsKt.contains(str2, "switching to fallback", false)) {
                                new Handler(Looper.getMainLooper()).post(new SystemLogTask(5));
                            }
                        }
                    } catch (Throwable readError) {
                        CloseableKt.closeFinally(bufferedReader2, readError);
                        throw readError;
                    }
                    CloseableKt.closeFinally(bufferedReader2, null);
                    exec2.destroy();
                    return;
                } catch (Throwable th) {
                    synchronized (FilmPlayerView.class) {
                        FilmPlayerView.faultGuardArmed = false;
                    }
                    return;
                }
            default:
                FilmPlayerView filmPlayerView = FilmPlayerView.activePlayer;
                if (filmPlayerView != null) {
                    FrameHealth frameHealth = filmPlayerView.frameWatchdog;
                    long uptimeMillis = SystemClock.uptimeMillis();
                    // lastProgressAt is refreshed only while the watchdog is armed, and only the
                    // ok and static states are raised to suspect; other states are left as they
                    // are.
                    if (frameHealth.isArmed()) {
                        frameHealth.lastProgressAt = uptimeMillis;
                        if (Intrinsics.areEqual(frameHealth.state, "ok") || Intrinsics.areEqual(frameHealth.state, "static")) {
                            frameHealth.state = "suspect";
                        }
                    }
                    filmPlayerView.logHealth("graphics fault line seen");
                    // The shared PlayerUtil state follows the same rule: only ok is raised to
                    // suspect.
                    if (PlayerUtil.state.equals("ok")) {
                        PlayerUtil.state = "suspect";
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
