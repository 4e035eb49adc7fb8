/*
 * Builds a telemetry batch at app start and posts it once as JSON, with 8-second timeouts and
 * every network error swallowed. An optional watchdog restart event always comes first in the
 * batch. The start event follows, carrying the reason, the auto-start setting, overlay permission,
 * SDK level and display info.
 */
package app.overlay

import android.os.Build
import no.noviera.player.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Sends `app_start`, preceded by `app_watchdog_restart` when a restart reason is given. */
class AppStartTelemetry(
    val restartReason: String?,
    val restartedAtMs: Long,
    val restartCount: Int,
    val reason: String,
    val overlayPermission: Boolean,
    val activity: MainActivity,
    val token: String,
) : Runnable {
    override fun run() {
        val recent = restartReason
        val events = JSONArray()
        // A null restart reason means no restart is reported, and the batch then holds only
        // app_start.
        if (recent != null) {
            events.put(
                JSONObject()
                    .put("type", "app_watchdog_restart").put("page", "/app")
                    .put("meta", JSONObject().put("reason", recent).put("restarted_at_ms", restartedAtMs)
                        .put("restarts_30min", restartCount).put("app", "2.0.9"))
            )
        }
        events.put(
            JSONObject()
                .put("type", "app_start").put("page", "/app")
                .put("meta", JSONObject().put("reason", reason)
                    .put("auto_start", PlayerConfig.getSection("startup").optBoolean("auto_start", true))
                    .put("overlay_permission", overlayPermission).put("app", "2.0.9")
                    .put("sdk", Build.VERSION.SDK_INT).put("display", activity.displayInfo()))
        )
        try {
            val payload = JSONObject().put("token", token).put("dropped", 0).put("batch", events)
            val conn = URL("${MainActivity.baseUrl()}/player/telemetry.php").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request; its value is never checked.
            conn.responseCode; conn.disconnect()
        } catch (ignored: Exception) {
        }
    }
}
