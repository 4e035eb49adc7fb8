package app.overlay

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * One Runnable whose kind selects the job, and which fields target, data and extra hold.
 */
class HelpQrTask : Runnable {
    private val kind: Int
    private val token: Int
    private val target: Any
    private val data: Any
    private val extra: Any

    constructor(menu: OverlayMenu, tok: Int, grid: BitGridView, view: TextView) {
        kind = 0
        token = tok
        target = menu
        data = grid
        extra = view
    }

    constructor(tok: Int, obj: Any, obj1: Any, serializable: Any, kindValue: Int) {
        kind = kindValue
        token = tok
        target = obj
        data = obj1
        extra = serializable
    }

    constructor(tok: Int, bitmap: Bitmap, videoOverlay: VideoOverlay, callback: ResultCallback2) {
        kind = 3
        token = tok
        target = bitmap
        data = videoOverlay
        extra = callback
    }

    override fun run() {
        when (kind) {
            0 -> {
                val menu = target as OverlayMenu
                val qr = data as BitGridView
                val call = extra as TextView
                // Rows stay empty after any failure or non-200 reply, but the result is still
                // posted.
                val openUrl = emptyList<String>()
                var rows: List<String> = openUrl
                // A configured support phone takes precedence; the server's phone fills it only
                // when this is empty.
                var phone = OverlayMenu.appMenuConfig().optString("support_phone", "")
                try {
                    val authToken = menu.tokenProvider()
                    if (authToken != null) {
                        val lang = PlayerConfig.getSectionString("look", "lang").trim()
                        val base = menu.baseUrlProvider()
                        // Only a two-letter lowercase code is sent, so "en" gives "?lang=en" while
                        // "en-US" or "" sends no query.
                        val pattern = Pattern.compile("^[a-z]{2}$")
                        val query = if (pattern.matcher(lang).matches()) "?lang=$lang" else ""
                        val url = URL("$base/player/help-qr.php$query")
                        val conn = (url.openConnection() as HttpURLConnection).apply {
                            setRequestProperty("X-Noviera-Token", authToken)
                            connectTimeout = 6000
                            readTimeout = 8000
                        }
                        if (conn.responseCode == 200) {
                            val textValue = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                            val json = JSONObject(textValue)
                            // A missing array keeps the empty list; empty entries are dropped.
                            json.optJSONArray("rows")?.let { array ->
                                rows = (0 until array.length()).asSequence()
                                    .map { array.optString(it) }
                                    .filter { it.isNotEmpty() }
                                    .toList()
                            }
                            phone = if (phone.isEmpty()) json.optString("phone") else phone
                        }
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                }
                // Posted on every path, so the menu always gets rows and phone, possibly empty.
                menu.mainHandler.post(DeferredAction(token, menu, qr, Ref.ObjectRef<List<String>>().apply { element = rows }, call, Ref.ObjectRef<String>().apply { element = phone }))
            }
            1 -> {
                val menu = target as OverlayMenu
                val signal = data as String
                val pkg = extra as String
                // Acts only while dismissCount still equals this token; otherwise the broadcast is
                // skipped.
                if (token == menu.dismissCount) {
                    try {
                        val broadcast = Intent(signal)
                        // An empty package leaves the broadcast implicit; otherwise only that
                        // package receives it.
                        if (pkg.isNotEmpty()) broadcast.setPackage(pkg)
                        menu.hostActivity.sendBroadcast(broadcast)
                    } catch (e: Exception) {
                    }
                }
            }
            2 -> {
                val menu = target as OverlayMenu
                val bx = data as StatusIconView
                val signal = extra as String
                // Same token check as kind 1; a mismatch skips the refusal handling entirely.
                if (token == menu.dismissCount) {
                    bx.update(
                        StartupStep.RESTART,
                        HintKind.WARN,
                        OverlayMenu.menuMessage(
                            "reboot_no",
                            "This TV did not allow the reboot. Restarting the app instead.",
                        ),
                        "",
                    )
                    menu.storage("menu_reboot_refused", JSONObject().put("signal", signal))
                    // The refusal is saved both in preferences and in rebootCache.
                    menu.hostActivity.getSharedPreferences("noviera_menu", 0).edit().putString("reboot_refused", OverlayMenu.rebootTarget()).apply()
                    menu.rebootCache = OverlayMenu.rebootTarget() to false
                    // The restart runs 3500 ms later, leaving the warning on screen meanwhile.
                    menu.mainHandler.postDelayed(RebootTask(token, menu, 0), 3500L)
                }
            }
            3 -> {
                val bmp = target as Bitmap
                val overlay = data as VideoOverlay
                val done = extra as (String, String) -> Unit
                try {
                    val stream = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                    // The bitmap is recycled once compressed and must not be touched afterwards.
                    bmp.recycle()
                    val url = URL(
                        "${(overlay.webView as String).trimEnd('/')}/player/screenshot-upload.php?command_id=$token&scene=${Uri.encode("film")}",
                    )
                    val conn = url.openConnection() as HttpURLConnection
                    try {
                        conn.apply {
                            requestMethod = "POST"
                            doOutput = true
                            connectTimeout = 10000
                            readTimeout = 20000
                            setRequestProperty("Content-Type", "image/jpeg")
                            setRequestProperty("X-Noviera-Token", overlay.retryAction as String)
                        }
                        conn.outputStream.use { it.write(stream.toByteArray()) }
                        val responseCode = conn.responseCode
                        (overlay.players as (String) -> Unit)("cmd: screenshot $token uploaded ${stream.size()} bytes HTTP $responseCode")
                        // Any 2xx status counts as saved.
                        if (responseCode in 200..299) {
                            done("done", "screenshot_saved")
                        } else {
                            done("failed", "screenshot_upload_failed: HTTP $responseCode")
                        }
                    } finally {
                        conn.disconnect()
                    }
                } catch (t: Throwable) {
                    done("failed", "screenshot_upload_failed: ${t.javaClass.simpleName}")
                }
            }
            else -> {
                val bmp = target as Bitmap
                val done = data as kotlin.jvm.internal.Ref.BooleanRef
                val then = extra as TplLabAction
                // Token 0 keeps the bitmap in cachedBitmap; any other token recycles it.
                if (token == 0) AppUtils.cachedBitmap = bmp else bmp.recycle()
                AppUtils.runOnce(done, then)
            }
        }
    }
}
