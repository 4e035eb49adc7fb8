package app.overlay;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Client of the root companion (thread "acme-yt-root-client"): sends the queued
 * PlaybackLease.pending requests over a LocalSocket, one JSON line each, and completes them with
 * the JSON line that comes back. When the queue is idle it asks for the status every 500 ms, so
 * PlaybackLease.state and the grace window stay current. It ends, disconnected, on any error or
 * once the lease session moves to another generation.
 */
public final class LeaseSocketWorker implements Runnable {
    public static final String SOCKET_NAME = "acme-yt-root";
    public final long generation;

    public LeaseSocketWorker(long generation) {
        this.generation = generation;
    }

    @Override
    public void run() {
        LocalSocket socket = new LocalSocket();
        PlaybackLease.socket = socket;
        PendingResponse current = null;
        try {
            socket.connect(new LocalSocketAddress(SOCKET_NAME));
            socket.setSoTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            while (PlaybackLease.connected && PlaybackLease.session.generation == generation) {
                current = PlaybackLease.pending.poll(500L, TimeUnit.MILLISECONDS);
                if (current == null) {
                    current = new PendingResponse(new JSONObject().put("", "status"));
                }
                out.write((current.request.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String line = in.readLine();
                if (line == null) break;
                JSONObject reply = new JSONObject(line);
                if (reply.optBoolean("")) {
                    PlaybackLease.active = true;
                    PlaybackLease.leaseExpiry = SystemClock.elapsedRealtime();
                    if (reply.has("identity") || reply.has("owned")) {
                        PlaybackLease.state = reply.toString();
                    }
                }
                current.response = reply;
                current.latch.countDown();
                current = null;
            }
        } catch (Exception ignored) {
        } finally {
            if (current != null) current.latch.countDown();
            if (PlaybackLease.session.generation == generation) {
                PlaybackLease.disconnect();
                PendingResponse left;
                while ((left = PlaybackLease.pending.poll()) != null) {
                    left.latch.countDown();
                }
            }
        }
    }
}
