package app.overlay

import android.app.Activity
import android.net.Uri
import no.noviera.player.MainActivity
import org.json.JSONObject

/**
 * Fetches the YouTube plan of one scene for the handoff (PlayerTask2 type 1), off the main
 * thread, then hands it to NativeYoutubeLaunchTask on the main thread. A fetch whose serial is no
 * longer the handoff's planSerial is ignored.
 */
class PlanFetcher(
    private val handoff: NativeYoutubeHandoff,
    private val scene: Int,
    private val layout: Int?,
    private val version: Int?,
    private val requestId: String,
    private val serial: Int,
) : Runnable {
    /** The request serial when the fetch was asked for; a cancel in between makes it stale. */
    private val token = handoff.resumeDeadline

    override fun run() {
        val activity = handoff.activity
        val access = try { PlayerUtil.ensureRootSession(activity) } catch (_: Exception) { false }
        val plan = if (access) request(activity, scene, layout ?: 0, version ?: -1, requestId, "") else null
        val lease = plan != null && try { PlayerUtil.beginOccurrence(activity, plan) } catch (_: Exception) { false }
        handoff.mainHandler.post {
            if (serial != handoff.planSerial) {
                if (lease) PlayerUtil.releaseOccurrence(activity, plan!!.optString("occurrence"))
                return@post
            }
            handoff.planPending = false
            NativeYoutubeLaunchTask(token, handoff, plan, access, handoff.pendingResume, layout, lease).run()
        }
    }

    companion object {
        /**
         * GET /player/youtube-plan.php with the device token; the plan JSON on HTTP 200, else
         * null. mode "region" asks for the region plan.
         */
        @JvmStatic
        fun request(activity: Activity, scene: Int, layout: Int, version: Int, requestId: String, mode: String): JSONObject? {
            val main = activity as? MainActivity ?: return null
            return try {
                val url = MainActivity.baseUrl() + "/player/youtube-plan.php?scene=" + scene +
                    "&layout=" + layout + "&manifest_version=" + version +
                    "&request_id=" + Uri.encode(requestId) + (if (mode.isEmpty()) "" else "&mode=" + Uri.encode(mode))
                val c = main.openConnection(url)
                c.connectTimeout = 8000
                c.readTimeout = 8000
                try {
                    if (c.responseCode != 200) null
                    else JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                } finally {
                    c.disconnect()
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
