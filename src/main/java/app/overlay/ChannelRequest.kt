/*
 * Submits a PIN-protected request in two steps. Kind 0 posts a form on a background thread, then
 * always posts a kind 1 instance to the overlay's handler, with the reply code and body held in
 * shared refs. Kind 1 clears the submitting flag and then either completes the action, screen
 * position or channel switch, or resets the PIN entry and shows an error. The action, position and
 * item values pass unchanged from the first step to the second, so both steps pick the same case.
 */
package app.overlay

import android.graphics.Color
import kotlin.jvm.internal.Ref
import no.noviera.player.R
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Kind 0 posts the PIN request in the background; kind 1 handles the reply on the overlay's handler. */
class ChannelRequest private constructor(
    val kind: Int,
    val overlay: ChannelOverlay,
    val tokenOrBody: Serializable?,
    val action: String?,
    val pinOrCode: Serializable?,
    val callback: (() -> Unit)?,
    val position: String?,
    val item: ListItem?,
) : Runnable {

    constructor(
        overlay: ChannelOverlay,
        action: String?,
        position: String?,
        token: String,
        item: ListItem?,
        pin: String,
        callback: (() -> Unit)?
    ) : this(0, overlay, token, action, pin, callback, position, item)

    constructor(
        overlay: ChannelOverlay,
        body: Ref.ObjectRef<String>,
        action: String?,
        code: Ref.IntRef,
        callback: (() -> Unit)?,
        position: String?,
        item: ListItem?
    ) : this(1, overlay, body, action, code, callback, position, item)

    override fun run() {
        when (kind) {
            0 -> run0()
            else -> run1()
        }
    }

    private fun run0() {
        val token = tokenOrBody as String
        val pin = pinOrCode as String
        val code = Ref.IntRef()
        val body = Ref.ObjectRef<String>()
        body.element = ""
        try {
            // The endpoint is chosen by precedence: an action wins over a position, and a position
            // wins over a channel item; the payload below follows the same order.
            val conn = URL(overlay.server.baseUrl() + if (action != null) "/player/staff-pin.php" else if (position != null) "/player/screen.php" else "/player/channel.php")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true; conn.connectTimeout = 8000; conn.readTimeout = 12000
            val payload = "token=${URLEncoder.encode(token, "UTF-8")}&app_id=${URLEncoder.encode("no.noviera.player", "UTF-8")}&version_code=373" + when {
                action != null -> "&action=$action"
                position != null -> "&position=$position"
                else -> "&layout_id=${item!!.id}&mode=${overlay.mode}&other_id=0&filler_id=0"
            } + "&pin=" + URLEncoder.encode(pin, "UTF-8")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            code.element = conn.responseCode
            // Codes of 400 and above are read from the error stream, so the server's error JSON
            // still reaches the reply step.
            val stream = if (code.element < 400) conn.inputStream else conn.errorStream
            body.element = if (stream == null) "" else BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { r -> r.readText() }
            conn.disconnect()
        } catch (ignored: Exception) {
        }
        // This is posted even after a failure, so the overlay always leaves the submitting state;
        // code stays 0 and body stays empty when the request never completed.
        overlay.handler.post(ChannelRequest(overlay, body, action, code, callback, position, item))
    }

    private fun run1() {
        val body = tokenOrBody as Ref.ObjectRef<*>
        val code = pinOrCode as Ref.IntRef
        overlay.submitting = false
        val err = try {
            // A body that is not JSON, including the empty one left by a failure, gives an empty
            // error.
            JSONObject(body.element as String).optString("error", "")
        } catch (ignored: Exception) {
            ""
        }
        if (action != null) {
            // For an action, a 403 with error off also counts as success. Any other result falls
            // to the error path below, because the later checks both need 200.
            if (code.element == 200 || code.element == 403 && err == "off") {
                overlay.clearScreen()
                callback?.invoke()
                return
            }
        }
        if (code.element == 200 && position != null) {
            overlay.clearScreen()
            overlay.screenCallback.onDone()
            return
        }
        if (code.element == 200 && item != null) {
            overlay.splitIndex = item.id
            overlay.clearScreen()
            overlay.channelList.showChannel(overlay.getLocalizedString("switching", R.string.ch_switching), item)
            return
        }
        // Every failure empties the typed PIN and redraws the dots. For example, a reply with
        // error pin shows the wrong-PIN text in red and shakes the dots.
        overlay.pinBuffer = StringBuilder()
        overlay.drawPinDots()
        overlay.pinTitle?.text = when (err) {
            "pin" -> overlay.getLocalizedString("pin_wrong", R.string.ch_pin_wrong)
            "locked" -> overlay.getLocalizedString("locked", R.string.ch_locked)
            "channel" -> overlay.getLocalizedString("unavailable", R.string.ch_unavailable)
            "unavailable" -> overlay.getLocalizedString("unavailable", R.string.ch_unavailable)
            else -> overlay.getLocalizedString("failed", R.string.ch_failed)
        }
        overlay.pinTitle?.setTextColor(Color.rgb(248, 113, 113))
        // The shake moves the dots 10 dp to the right over 60 ms and hands the rest to
        // AnimationStep.
        if (err == "pin") overlay.pinDots?.animate()?.translationX(overlay.toPx(10).toFloat())?.setDuration(60)
            ?.withEndAction(AnimationStep(overlay, 1))?.start()
    }
}
