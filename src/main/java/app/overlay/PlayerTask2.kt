/*
 * Packs three background jobs into one Runnable chosen by type: a screenshot upload, a plan
 * request on a handoff object and an update-progress report. Each constructor fills the same six
 * fields with different meanings, and run casts them back by type, so a field's meaning depends on
 * type. A failed upload is reported through a CommandReport thread, while a failed progress report
 * is ignored.
 */
package app.overlay

import android.graphics.Bitmap
import android.net.Uri
import no.noviera.player.MainActivity
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

class PlayerTask2 : Runnable {
    /**
     * 0 is the screenshot upload, 1 the plan request, and any other value the progress report.
     */
    @JvmField val type: Int
    @JvmField val trigger: Any?
    @JvmField val activity: Any?
    @JvmField val campaignId: Int
    @JvmField val text: String
    @JvmField val mountKey: Any?

    constructor(cmdId: Int, bmp: Bitmap, scene: String, t: String, act: MainActivity) {
        type = 0
        trigger = bmp
        activity = act
        campaignId = cmdId
        text = scene
        mountKey = t
    }

    /**
     * Sets up the progress report: token goes in text, status in mountKey, detail in trigger and
     * the server base URL in activity.
     */
    constructor(id: Int, token: String, status: String, detail: String, server: String) {
        type = 2
        text = token
        campaignId = id
        mountKey = status
        trigger = detail
        activity = server
    }

    /**
     * Sets up the plan request: the handoff goes in trigger, the request id in text, the scene in
     * campaignId, the layout in activity and the version in mountKey.
     */
    constructor(res: NativeYoutubeHandoff, cmd: String, scene: Int, layout: Int?, version: Int?) {
        type = 1
        trigger = res
        text = cmd
        campaignId = scene
        activity = layout
        mountKey = version
    }

    override fun run() {
        when (type) {
            0 -> {
                val cmdId = campaignId
                val bmp = trigger as Bitmap
                val act = activity as MainActivity
                val scene = text
                try {
                    val stream = ByteArrayOutputStream()
                    // Encodes at JPEG quality 82, then recycles the bitmap, so callers must not
                    // use it after handing it over.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 82, stream)
                    val bytes = stream.toByteArray()
                    bmp.recycle()
                    val c = act.openConnection(
                        MainActivity.baseUrl + "/player/screenshot-upload.php?command_id=" + cmdId +
                        "&scene=" + Uri.encode(scene.take(150)))
                    c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 10000; c.readTimeout = 20000
                    c.setRequestProperty("Content-Type", "image/jpeg")
                    c.outputStream.use { it.write(bytes) }
                    // Reading responseCode makes the request complete; the status itself is not
                    // checked.
                    bytes.size; c.responseCode; c.disconnect()
                } catch (e: Exception) {
                    // Sends the exception's simple class name with an "upload_" prefix, for
                    // example "upload_SocketTimeoutException".
                    Thread(CommandReport(act, cmdId, "upload_" + e.javaClass.simpleName, 0)).start()
                }
            }
            1 -> {
                val res = trigger as NativeYoutubeHandoff
                val cmd = text
                // Starts only with no running job and no pending plan, and otherwise publishes
                // "busy". planPending is set before the thread starts, so a repeated request sees
                // it.
                if (res.runner.job == null && !res.planPending) {
                    res.requestId = cmd
                    val scene = campaignId
                    res.scene = scene
                    val layout = activity as Int?
                    res.layout = layout ?: 0
                    val version = mountKey as Int?
                    res.version = version ?: -1
                    res.planPending = true
                    res.publishStatus("plan_requested")
                    // The serial is incremented before the fetcher is created, so each request
                    // carries a new value.
                    val serial = ++res.planSerial
                    Thread(PlanFetcher(res, scene, layout, version, cmd, serial)).start()
                } else {
                    res.publishStatus("busy")
                }
            }
            else -> {
                val id = campaignId
                val token = text
                val status = mountKey as String
                val detail = trigger as String
                val server = activity as String
                try {
                    val body = JSONObject()
                        .put("token", token)
                        .put("campaign_id", id)
                        .put("status", status)
                        .put("detail", detail.take(180))
                    val c = URL(server + "/player/update-progress.php").openConnection() as HttpURLConnection
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.connectTimeout = 8000
                    c.readTimeout = 8000
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode sends the request; every exception is swallowed, so
                    // reporting never fails the caller.
                    c.responseCode
                    c.disconnect()
                } catch (_: Exception) {}
            }
        }
    }
}
