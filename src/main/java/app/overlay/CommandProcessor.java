package app.overlay;

import android.content.Context;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.jvm.functions.Function0;

/**
 * The film's remote command channel. The report loop (DeviceSyncTask 0, thread "nvf-cmd") sends the
 * results to /player/device-sync.php and runs the commands of the answer; the wait loop
 * (DeviceSyncTask 1, "nvf-push") long-polls /player/device-wait.php and wakes the report loop.
 * Every command is kept by id in pendingMap and in the commands file (one "id, status, reported,
 * result" line each, tab-separated), so a command is run once and its result is reported even
 * after a restart.
 */
public final class CommandProcessor {
    /**
     * Waits after an IOException, indexed by the failure count 1..6.
     */
    public static final long[] backoffMs = {5000L, 10000L, 20000L, 40000L, 80000L, 120000L};

    public final PlayerHelper store;
    public final File file;
    /** The server's base URL. */
    public final String deviceId;
    /** The device token. */
    public final String sessionKey;
    /** Runs the screenshot and restart commands on the film view (its view, base URL, token and log). */
    public final VideoOverlay videoOverlay;
    /** Extra status fields of each report ({player_state}). */
    public final Function0 fileStore;
    public final StringLambda logger;
    public final Function0 getCurrentTime = TimeSource.ELAPSED;
    /** Guards pendingMap, ready and lastValue; the report loop waits on it. */
    public final Object mWait = new Object();
    public final LinkedHashMap<Integer, CommandResult> pendingMap = new LinkedHashMap<>();
    /** Minimum gap in ms between two reports when the report loop is woken early. */
    public long mWake = 5000L;
    public long lastValue;
    public boolean ready;
    public volatile boolean stopped;
    public int retries;
    public int waitFailures;
    public volatile boolean screenshotBusy;
    public Thread commandThread;
    public Thread pushThread;

    public CommandProcessor(PlayerHelper store, File file, String baseUrl, String token, VideoOverlay handler,
            ViewListener playerState, StringLambda log) {
        this.store = store;
        this.file = file;
        this.deviceId = baseUrl;
        this.sessionKey = token;
        this.videoOverlay = handler;
        this.fileStore = () -> {
            LinkedHashMap<String, Object> status = new LinkedHashMap<>();
            status.put("player_state", playerState.invoke());
            return status;
        };
        this.logger = log;
        load();
    }

    /** A JSON string literal of s. */
    public static String quote(String s) {
        return BleProtocol.escapeJson(s);
    }

    /**
     * Runs one command of a device-sync answer ({id, type, ...}) on the report thread. An id seen
     * before is not run again.
     */
    public void handleCommand(JsonValue command) {
        int id = (int) command.get("id").asLong(0L);
        String type = command.get("type").asString("");
        if (id <= 0) {
            logger.log("cmd: ignored, no id: " + command);
            return;
        }
        synchronized (mWait) {
            if (pendingMap.containsKey(id)) {
                logger.log("cmd: " + type + " #" + id + " already seen");
                return;
            }
            pendingMap.put(id, new CommandResult(id, "pending", "", false));
            save();
        }
        logger.log("cmd: " + type + " #" + id);
        SurfaceView view = (SurfaceView) videoOverlay.container;
        switch (type) {
            case "screenshot":
                if (screenshotBusy) {
                    finish("failed", id, "screenshot_error: busy");
                    return;
                }
                screenshotBusy = true;
                view.post(() -> videoOverlay.captureScreenshot(id, new ResultCallback2(this, id)));
                return;
            case "restart_app":
                // The restart follows once the server has this result (DeviceSyncTask 0).
                finish("done", id, "app_restarting");
                return;
            case "reboot":
                finish("done", id, "rebooting");
                Context context = view.getContext();
                // Reported first; the reboot runs on the main thread after the next report.
                view.postDelayed(new TaskRunner(context, videoOverlay, 8), mWake + 5000L);
                return;
            default:
                finish("failed", id, "unknown_command: " + type);
        }
    }

    /** Stores the result of command id and wakes the report loop. */
    public void finish(String status, int id, String text) {
        logger.log("cmd: #" + id + " " + status + ": " + text);
        synchronized (mWait) {
            CommandResult entry = pendingMap.get(id);
            if (entry == null) {
                entry = new CommandResult(id, status, text, false);
                pendingMap.put(id, entry);
            }
            entry.status = status;
            entry.result = text;
            entry.done = false;
            save();
            ready = true;
            mWait.notifyAll();
        }
    }

    /** Writes pendingMap to the commands file; callers hold mWait. */
    public void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                for (CommandResult entry : pendingMap.values()) {
                    out.write(entry.requestId + "\t" + entry.status + "\t" + (entry.done ? 1 : 0) + "\t"
                            + entry.result.replace('\t', ' ').replace('\n', ' ') + "\n");
                }
            }
            if (!tmp.renameTo(file)) {
                logger.log("cmd: commands file not saved");
            }
        } catch (Exception e) {
            logger.log("cmd: commands file not saved: " + e);
        }
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split("\t", 4);
                if (parts.length == 4) {
                    int id = Integer.parseInt(parts[0]);
                    pendingMap.put(id, new CommandResult(id, parts[1], parts[3], parts[2].equals("1")));
                }
            }
        } catch (Exception e) {
            logger.log("cmd: commands file not read: " + e);
        }
    }

    /** Ends both loops. */
    public void stop() {
        stopped = true;
        synchronized (mWait) {
            mWait.notifyAll();
        }
        Thread push = pushThread;
        if (push != null) {
            push.interrupt();
        }
    }
}
