package app.overlay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout


import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.LinkedHashMap

class PlayerHelper() {

    /** The native YouTube region session's media state (status, seq, presented_ns ...); written under this object's lock. */
    @JvmField val state = LinkedHashMap<Any?, Any?>()

    constructor(callback: (Any?) -> Any?) : this()

    @Throws(IOException::class)
    fun postWithRetry(url: String, json: String): HttpResponse {
        val t0 = System.currentTimeMillis()
        return try {
            postJson(this, url, json, 2000, 80000)
        } catch (e: SocketTimeoutException) {
            // The 2 s connect limit is the only limit that can expire within 2.6 s, since the read
            // limit is 80 s. So only a connect timeout is retried, once, with a 3 s connect limit.
            // A slow read is rethrown rather than repeated.
            if (System.currentTimeMillis() - t0 > 2600) throw e
            postJson(this, url, json, 3000, 80000)
        }
    }

    fun requestWithRetry(url: String, json: String): HttpResponse {
        val clock: () -> Any? = Clocks.now
        val request: (Any?) -> Any? = RequestTask(this, url, json, 1)
        val t0 = (clock() as Number).toLong()
        val result = try {
            request(2000)
        } catch (e: SocketTimeoutException) {
            // This follows the same retry rule as postWithRetry, but elapsed time comes from
            // Clocks.now instead of the system clock.
            if ((clock() as Number).toLong() - t0 > 2600L) throw e
            request(3000)
        }
        return result as HttpResponse
    }

    companion object {

        @JvmStatic
        fun getDisplayRotation(): Int = ((getScreenTurn() - rotationOffset) % 360 + 360) % 360

        @JvmField
        @Volatile
        var rotationOffset = 0

        @JvmStatic
        fun isRotatedSideways(): Boolean = getScreenTurn() == 90 || getScreenTurn() == 270

        @JvmField
        @Volatile
        var savedTurn = -1

        @JvmStatic
        fun getScreenTurn(): Int {
            // A savedTurn of 0 or more overrides the config, and -1 means unset. Any value other
            // than 90, 180 or 270 becomes 0.
            val t = if (savedTurn >= 0) savedTurn else PlayerConfig.getOptions().optJSONObject("screen")?.optInt("turn", 0) ?: 0
            return if (t == 90 || t == 180 || t == 270) t else 0
        }

        @JvmStatic
        fun getMountOffset(reverse: Boolean): Int {
            val s = PlayerConfig.getOptions().optJSONObject("screen")
            val r = s?.optInt("mount", 0) ?: 0
            // A valid "mount" wins. Otherwise "dir" (default 90) or "flip" (default 0) is returned
            // unchecked, so it may fall outside 0/90/180/270.
            return if (r == 90 || r == 180 || r == 270) r else if (reverse) (s?.optInt("dir", 90) ?: 90) else (s?.optInt("flip", 0) ?: 0)
        }

        @JvmStatic
        fun lockLandscape(act: Activity) {
            if (Settings.System.canWrite(act.applicationContext)) {
                try {
                    if (act.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                        act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                    }
                } catch (e: Exception) {}
            }
        }

        @JvmStatic
        fun setSystemRotation(act: Activity, degrees: Int): Boolean {
            val ctx = act.applicationContext
            // Without write-settings permission nothing is changed and false is returned.
            if (!Settings.System.canWrite(ctx)) return false
            return try {
                lockLandscape(act)
                val cr = ctx.contentResolver
                // Auto-rotate is turned off so the fixed USER_ROTATION takes effect.
                Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0)
                // USER_ROTATION takes a quarter-turn index 0..3, so 270 gives 3 and 450 gives 5
                // and 3 = 1. rotationOffset keeps the raw degrees.
                Settings.System.putInt(cr, Settings.System.USER_ROTATION, (degrees / 90) and 3)
                rotationOffset = degrees
                true
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun layoutForRotation(view: View, act: Activity): FrameLayout.LayoutParams {
            val rot = getDisplayRotation()
            view.rotation = rot.toFloat()
            val mirror = PlayerConfig.getOptions().optJSONObject("screen")?.optBoolean("mirror", false) ?: false
            // A negative scaleX mirrors the view horizontally.
            view.scaleX = if (mirror) -1f else 1f
            return if (rot == 90 || rot == 270) {
                val dm = act.resources.displayMetrics
                // Width and height are swapped so that, after the 90/270 rotation, the view still
                // covers the whole screen.
                FrameLayout.LayoutParams(dm.heightPixels, dm.widthPixels, Gravity.CENTER)
            } else {
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }
        }

        @JvmStatic
        fun updateRotation(act: Activity) {
            rotationOffset = try {
                @Suppress("DEPRECATION")
                act.windowManager.defaultDisplay.rotation * 90
            } catch (e: Exception) {
                0
            }
        }

        @JvmStatic
        fun startAppUpdate(ctx: Context, server: String, token: String?, payloadJson: String) {
            // Only one update runs at a time: active is set before the installer thread starts,
            // and later calls return here while it stays set.
            if (PackageVerifier.active) return
            val j = try { JSONObject(payloadJson) } catch (e: Exception) { return }
            val campaignId = j.optInt("campaign_id", 0)
            val versionCode = j.optInt("version_code", 0)
            val sha256 = j.optString("sha256", "").lowercase()
            val path = j.optString("url", "/player/app-download.php")
            // Only the length of sha256 is checked here; 64 characters is the length of a hex
            // SHA-256 digest.
            if (versionCode <= 0 || sha256.length != 64) { PackageVerifier.sendReport(campaignId, server, token, "failed", "bad_payload"); return }
            if (!PackageVerifier.PLAYER_PATH_PATTERN.matches(path) || path.contains("..") || path.contains("//")) { PackageVerifier.sendReport(campaignId, server, token, "failed", "bad_path"); return }
            // Versions of 373 or lower end silently, without a report.
            if (versionCode <= 373) return
            // From API 26 the user must allow installs per app. A failure is reported and the
            // settings screen for this package opened, and no install starts.
            if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
                PackageVerifier.sendReport(campaignId, server, token, "failed", "install_not_allowed")
                try {
                    ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {}
                return
            }
            PackageVerifier.active = true
            Thread(ApkUpdateInstaller(server, token, campaignId, ctx, versionCode, path, sha256, j)).start()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun postJson(helper: PlayerHelper, url: String, json: String, connectTimeout: Int, readTimeout: Int): HttpResponse {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.doOutput = true
                // Redirects are not followed, so a 3xx code reaches the caller with its own body.
                c.instanceFollowRedirects = false
                c.connectTimeout = connectTimeout
                c.readTimeout = readTimeout
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode
                // A missing error stream yields an empty body.
                val input = if (code in 200..299) c.inputStream else c.errorStream
                val body = input?.use {
                    val out = ByteArrayOutputStream(maxOf(8192, it.available()))
                    it.copyTo(out)
                    val bytes = out.toByteArray()
                    // Bodies above 256 KiB are rejected.
                    if (bytes.size > 262144) throw IOException("answer too large")
                    String(bytes, Charsets.UTF_8)
                } ?: ""
                return HttpResponse(body, code)
            } finally {
                c.disconnect()
            }
        }

        // Shrinks the area to leave room for a bar at the top or bottom edge.
        @JvmStatic
        fun insetForBar(bounds: CubicBezier, position: String?): CubicBezier {
            return if (position == "top") {
                CubicBezier(bounds.p1x, bounds.p1y + 18f + 64f, bounds.p2x, bounds.p2y - 18f - 64f)
            } else if (position == "bottom") {
                CubicBezier(bounds.p1x, bounds.p1y, bounds.p2x, bounds.p2y - 44f)
            } else {
                bounds
            }
        }

        @JvmStatic
        fun setRequestTrigger(p: JsonValue): AnimationStep2? {
            if (p.value is Map<*, *>) {
                val f = p.get("from")
                return AnimationStep2(
                    p.get("type").asString("fade"),
                    f.value.let { if (it is String) f.asString("") else "" },
                    f.value.let { if (it is Double) f.asDouble(0.0).toFloat() else null } ?: 0.85f,
                    p.get("dist").asDouble(60.0).toFloat(),
                    p.get("dur_ms").asDouble(500.0).toFloat(),
                    p.get("delay_ms").asDouble(0.0).toFloat(),
                    p.get("ease").asString("out"),
                    p.get("fade").asBoolean(true),
                    if (p.hasKey("at")) p.get("at").asDouble(0.0).toFloat() else null,
                    p.get("stagger_ms").asDouble(120.0).toFloat(),
                    p.get("tail_delay_ms").asDouble(0.0).toFloat(),
                    if (p.hasKey("lang_delay_ms")) p.get("lang_delay_ms").asDouble(0.0).toFloat() else null,
                )
            }
            // Input that is not a map yields null.
            return null
        }

        @JvmStatic
        fun extractAnalysis(act: Activity): Boolean {
            val p = act.getSharedPreferences("noviera", Context.MODE_PRIVATE)
            val ts = p.getLong("film_menu_at", 0L)
            // The timestamp is removed synchronously, so it counts once only.
            if (ts != 0L) p.edit().remove("film_menu_at").commit()
            // Only a stamp 0..30 s old counts; a future stamp gives a negative difference and
            // false.
            val fresh = ts != 0L && System.currentTimeMillis() - ts in 0..30000
            return fresh && TemplateLabSupport.isPlayable(TemplateLabSupport.storeFor(act))
        }

        @JvmStatic
        fun startTemplateLab(act: Activity, serverUrl: String?, token: String?, callback: (Any?) -> Any?) {
            // Ordinals above 2 do nothing, and the callback is not called.
            when (TemplateLabSupport.statusFor(act).ordinal) {
                0 -> TemplateLabSupport.startTemplateLab(act) { callback(it) }
                1 -> TemplateLabSupport.fetchPackage(act, serverUrl, token, 0L, PlaybackMode2.WEB) { callback(it) }
                2 -> callback(PlaybackMode2.INCOMPATIBLE)
            }
        }
    }
}
