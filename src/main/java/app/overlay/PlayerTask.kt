/*
 * Runs one of six small jobs, chosen by kind, on whatever thread executes it: two telemetry posts,
 * a file download, a video start check, a scene lookup that forwards a playback command to the
 * main thread, and the end of a backdrop image swap. The four untyped values are cast at the start
 * of each job, so their order must match what that job expects. The secondary constructors fix
 * that order for kinds 1, 3 and 4, while kinds 0, 2 and 5 are built only through the primary
 * constructor. A value of the wrong type throws ClassCastException from run before any job's own
 * try block.
 */
package app.overlay

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import kotlin.jvm.internal.Ref
import no.noviera.player.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Small jobs that share one class; [kind] picks the job and what the four values hold. */
class PlayerTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : Runnable {

    constructor(type: String, meta: JSONObject, token: String, baseUrl: String) :
        this(type, token, meta, baseUrl, 4)

    constructor(owner: NativeYoutubeHandoff, old: JSONObject, ticket: Ticket, action: String) :
        this(action, owner, old, ticket, 3)

    constructor(activity: MainActivity, path: String, name: String, file: File) :
        this(path, name, file, activity, 1)

    /**
     * Any kind outside 0 to 4, negative values included, falls through to run5, the backdrop job.
     */
    override fun run() {
        when (kind) {
            0 -> run0()
            1 -> run1()
            2 -> run2()
            3 -> run3()
            4 -> run4()
            else -> run5()
        }
    }

    /** Sends one app telemetry event. */
    private fun run0() {
        val token = first as String
        val type = second as String
        val meta = third as JSONObject
        try {
            // put adds the app key to the caller's own meta object, so the caller sees that key
            // afterwards.
            val item = JSONObject().put("type", type).put("page", "/app").put("meta", meta.put("app", "2.0.9"))
            val payload = JSONObject()
                .put("token", token)
                .put("dropped", 0)
                .put("batch", JSONArray().put(item))
            val url = URL(MainActivity.baseUrl() + "/player/telemetry.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode makes the connection send the body and wait for the reply; the
            // code itself is discarded, and any failure is swallowed so it never reaches the
            // caller.
            conn.responseCode
            conn.disconnect()
        } catch (ignored: Exception) { }
    }

    /** Downloads a file into a temp file, moves it into place and remembers its path. */
    private fun run1() {
        val path = first as String
        val name = second as String
        val target = third as File
        val activity = fourth as MainActivity
        try {
            // The path is appended as is and followed by &app_id=, so it must already carry a
            // query string that starts with ?.
            val conn = activity.openConnection("${MainActivity.baseUrl()}$path&app_id=${Uri.encode("no.noviera.player")}")
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            // Only a 200 reply writes anything; any other code leaves the target file and the
            // stored preference as they were.
            if (conn.responseCode == 200) {
                // The download goes to a temp file under filesDir first, so the target is replaced
                // only after the copy has finished.
                val tmp = File(activity.filesDir, "$name.tmp")
                conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                tmp.renameTo(target)
                // The preference key is the file name, and its value is the request path the file
                // came from.
                activity.prefs.edit().putString(name, path).apply()
            }
            conn.disconnect()
        } catch (ignored: Exception) { }
    }

    private fun run2() {
        val player = first as MediaPlayer
        val started = second as Ref.BooleanRef
        val prepared = third as Ref.BooleanRef
        val item = fourth as PlayerSurface
        VideoSurfaceListener.startIfReady(started, prepared, item, player)
    }

    /** Looks up the scene of the old entry and hands the command to the main thread. */
    private fun run3() {
        val action = first as String
        val owner = second as NativeYoutubeHandoff
        val old = third as JSONObject
        val ticket = fourth as Ticket
        // A missing scene_id reads as 0 through optInt; a lookup that throws gives a null scene,
        // and the command is still posted.
        val scene = try {
            owner.eventSink.sceneFor(old.optInt("scene_id")) as JSONObject?
        } catch (ignored: Exception) {
            null
        }
        val req = PlaybackCommandTask(owner, ticket, scene, old, action)
        owner.mainHandler.post(req)
    }

    /** Sends one film telemetry event. */
    private fun run4() {
        val type = first as String
        val token = second as String
        val meta = third as JSONObject
        val baseUrl = fourth as String
        try {
            val item = JSONObject()
                .put("type", type)
                .put("page", "/film")
                .put("meta", meta.put("app", "2.0.9"))
            val payload = JSONObject()
                .put("token", token)
                .put("batch", JSONArray().put(item))
            PlayerHelper().postWithRetry("${baseUrl.trimEnd('/')}/player/telemetry.php", payload.toString())
        } catch (ignored: Throwable) { }
    }

    /** Finishes a backdrop swap and starts the slow zoom of the new image. */
    private fun run5() {
        val overlay = first as GreetingOverlay
        val layer = second as ImageView
        val other = third as ImageView
        val bitmap = fourth as Bitmap?
        if (!overlay.destroyed && overlay.currentImage === layer) {
            other.setImageDrawable(null)
            // The outgoing bitmap is recycled unless it is also the front bitmap, and the back
            // reference is cleared so it cannot point at a recycled bitmap.
            if (bitmap != null && bitmap !== overlay.frontBitmap) bitmap.recycle()
            if (overlay.backBitmap === bitmap) overlay.backBitmap = null
            // The value runs from 0 to 1 in 16 seconds, then back again, forever, giving a
            // 32-second zoom and pan cycle driven by BackdropAnimationListener.
            overlay.animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 16000
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener(BackdropAnimationListener(layer, overlay))
                start()
            }
        }
    }
}
