package app.overlay

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import no.noviera.player.UpdateNoticeActivity
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads the update APK from server + path, checks its SHA-256 against the payload, and
 * installs it through a PackageInstaller session. Progress goes to update-progress.php. When
 * Android asks the user to confirm, UpdateNoticeActivity is opened with the installer's intent
 * (DeferredAction kind 1). PackageVerifier.active is cleared when the update ends without the app
 * being replaced.
 */
class ApkUpdateInstaller(
    private val server: String,
    private val token: String?,
    private val campaignId: Int,
    private val ctx: Context,
    private val versionCode: Int,
    private val path: String,
    private val sha256: String,
    private val payload: JSONObject,
) : Runnable {

    override fun run() {
        val app = ctx.applicationContext
        val file = File(app.cacheDir, "update-$versionCode.apk")
        try {
            PackageVerifier.sendReport(campaignId, server, token, "downloading", payload.optString("version_name", ""))
            val conn = URL(server + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            if (token != null) conn.setRequestProperty("X-Noviera-Token", token)
            val code = conn.responseCode
            if (code != 200) {
                conn.disconnect()
                fail("download_http_$code")
                return
            }
            val digest = MessageDigest.getInstance("SHA-256")
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
            conn.disconnect()
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            if (hex != sha256) {
                file.delete()
                fail("sha256_mismatch")
                return
            }
            PackageVerifier.sendReport(campaignId, server, token, "installing", "")
            val installer = app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(app.packageName)
            if (Build.VERSION.SDK_INT >= 31) InstallSessionConfig.disableUserAction(params)
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("update.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val action = app.packageName + ".UPDATE_STATUS.$sessionId"
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) = onStatus(app, this, intent, file)
                }
                if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
                else app.registerReceiver(receiver, IntentFilter(action))
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                val status = PendingIntent.getBroadcast(app, sessionId, Intent(action).setPackage(app.packageName), flags)
                session.commit(status.intentSender)
            }
        } catch (e: Exception) {
            file.delete()
            fail("install_error: " + e.javaClass.simpleName)
        }
    }

    private fun onStatus(app: Context, receiver: BroadcastReceiver, intent: Intent, file: File) {
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Android wants the user to confirm: the notice screen carries the installer's
                // intent, and the installer's own screen is the fallback.
                val confirm = IntentExtras.getExtraIntent(intent) as Intent? ?: return
                val notice = Intent(app, UpdateNoticeActivity::class.java).putExtra("confirm", confirm)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                PackageVerifier.sendReport(campaignId, server, token, "confirm", "")
                DeferredAction(app, notice, confirm, server, token, campaignId).run()
            }
            PackageInstaller.STATUS_SUCCESS -> {
                app.unregisterReceiver(receiver)
                file.delete()
                PackageVerifier.sendReport(campaignId, server, token, "installed", versionCode.toString())
                PackageVerifier.active = false
            }
            else -> {
                app.unregisterReceiver(receiver)
                file.delete()
                fail("install_status_$status: " + (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""))
            }
        }
    }

    private fun fail(detail: String) {
        PackageVerifier.sendReport(campaignId, server, token, "failed", detail)
        PackageVerifier.active = false
    }
}
