/*
 * Keeps process-wide static state for a local-socket link that carries lease-scoped playback
 * operations. enqueueOp and endLease build {"op", "lease"} JSON messages and offer them to a
 * bounded queue, but only while connected and only when the session matches the lease. A full
 * queue leads to disconnect, which clears both flags and closes the socket. dispatchCommand
 * forwards only play and pause, and isWithinGrace reports a two-second window after leaseExpiry.
 */
package app.overlay;

import android.net.LocalSocket;
import android.os.SystemClock;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class PlaybackLease {
    public static final PlaybackLease instance = new PlaybackLease();
    /**
     * The capacity is 8. offer returns false instead of blocking when the queue is full, and
     * callers respond by disconnecting.
     */
    public static final LinkedBlockingQueue<PendingResponse> pending = new LinkedBlockingQueue<>(8);
    public static MediaSessionHandle handler;
    public static Thread worker;
    public static LocalSocket socket;
    public static volatile boolean connected;
    public static volatile boolean active;
    public static volatile long leaseExpiry;
    public static volatile String state = "{}";
    public static final LeaseSession session = new LeaseSession();

    static {
        ((LeaseSession) session).entries = "";
    }

    /**
     * Both flags are cleared before the close, so the state reads as disconnected even if closing
     * throws; any close failure is swallowed.
     */
    public static void disconnect() {
        PlaybackLease.connected = false;
        PlaybackLease.active = false;
        try {
            LocalSocket localSocket = PlaybackLease.socket;
            if (localSocket != null) {
                ((LocalSocket) localSocket).close();
            }
        } catch (Exception unused) {
        }
    }

    public static void endLease(String str) throws JSONException {
        if (connected) {
            // When the session has no entries, an empty lease string disconnects and any other
            // string is ignored.
            if (((String) session.entries).length() == 0) {
                if (str.length() == 0) {
                    disconnect();
                    return;
                }
                return;
            }
            if (((LeaseSession) session).matches(str)) {
                LinkedBlockingQueue<PendingResponse> queue = pending;
                JSONObject jsonObject = new JSONObject().put("op", "end").put("lease", str);
                Intrinsics.checkNotNullExpressionValue(jsonObject, "put(...)");
                if (queue.offer(new PendingResponse(jsonObject))) {
                    return;
                }
                disconnect();
            }
        }
    }

    public static void enqueueOp(String str, String str2) throws JSONException {
        if (connected) {
            if (((LeaseSession) session).matches(str2)) {
                LinkedBlockingQueue<PendingResponse> queue = pending;
                JSONObject jsonObject = new JSONObject().put("op", str).put("lease", str2);
                Intrinsics.checkNotNullExpressionValue(jsonObject, "put(...)");
                if (queue.offer(new PendingResponse(jsonObject))) {
                    return;
                }
                disconnect();
            }
        }
    }

    public static boolean isWithinGrace() {
        if (active) {
            long j = leaseExpiry;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // A zero or negative expiry never counts. With an expiry of 10000, a time of 11500
            // gives 1500 < 2000 and returns true, while a time of 12000 returns false.
            if (j > 0 && elapsedRealtime >= j && elapsedRealtime - j < 2000) {
                return true;
            }
        }
        return false;
    }

    public static void dispatchCommand(String str, String str2) throws JSONException {
        Intrinsics.checkNotNullParameter(str2, "expected");
        // Any command other than play or pause is ignored without error.
        switch (str) {
            case "play":
            case "pause":
                enqueueOp(str, str2);
                return;

        }

    }

}
