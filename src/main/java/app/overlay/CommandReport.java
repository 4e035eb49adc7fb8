package app.overlay;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import no.noviera.player.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports a failed command (for example a screenshot: "pixelcopy_<code>", "upload_<Exception>") as
 * a result of /player/device-sync.php. Runs on its own thread; errors are dropped.
 */
public final class CommandReport implements Runnable {
    public final MainActivity activity;
    public final int commandId;
    public final String message;
    public final int kind;

    public CommandReport(MainActivity activity, int commandId, String message, int kind) {
        this.activity = activity;
        this.commandId = commandId;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        String token = this.activity.getDeviceToken();
        if (token == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject().put("id", this.commandId).put("status", "failed").put("result", this.message);
            JSONObject body = new JSONObject().put("token", token)
                    .put("status", new JSONObject().put("app", "2.0.9").put("app_code", 373))
                    .put("results", new JSONArray().put(result));
            HttpURLConnection connection = this.activity.openConnection(MainActivity.baseUrl() + "/player/device-sync.php");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }
}
