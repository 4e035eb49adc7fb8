/*
 * Lets the player page's JavaScript drive the native side through a WebView interface object bound
 * to MainActivity. Every annotated method first checks the key k with MainActivity.isKeyValid and,
 * when it fails, returns a fixed value such as "", "{}", "0" or "refused" with no side effects.
 * Calls arrive on the WebView's JavaScript thread, so work touching views or players is posted to
 * a main handler of the activity, its menu (hideOverlay) or its region session, and the method
 * returns "requested" at once rather than the outcome. Heartbeat, frame and motion calls only
 * update fields on the activity, and the token calls read or write the device_token preference.
 */
package app.overlay

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import no.noviera.player.MainActivity
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.regex.Pattern

/**
 * Keeps only the activity reference; all state read or written lives on the activity, its
 * hideOverlay menu or its regionSession.
 */
class JsBridge(private val activity: MainActivity) {

    /** Asks the activity to restart the player; [reason] is passed along. */
    @JavascriptInterface
    fun requestRestart(k: String, reason: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        // Posted so the restart runs later on the main thread, not on the JavaScript thread that
        // made the call.
        activity.mainHandler.post({ activity.restartPlayerAfterCacheClear(reason) })
    }

    /**
     * Marks the page as alive: stamps lastScreenSleepMillis with wall time and clears menuMessage
     * on every valid call.
     */
    @JavascriptInterface
    fun heartbeat(k: String, scene: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        val now = System.currentTimeMillis()
        activity.lastScreenSleepMillis = now
        activity.menuMessage = false
        // Repeated heartbeats for the same scene add no entry; only a change of scene records a
        // time.
        if (scene != activity.lastMessage) {
            activity.lastMessage = scene
            // Keep the times of the last 20 scene changes.
            synchronized(activity.loadUrl) {
                // Locking on the list itself means readers elsewhere need the same lock to see a
                // consistent list.
                activity.loadUrl.add(now)
                // Removing from the front keeps the entries in insertion order, so after the loop
                // index 0 holds the earliest kept change.
                while (activity.loadUrl.size > 20) activity.loadUrl.removeAt(0)
            }
        }
    }

    @JavascriptInterface
    fun frames(k: String, rendered: Double) {
        if (!MainActivity.isKeyValid(activity, k)) return
        // Truncates toward zero, so 41.2 and 41.9 both count as frame 41 and do not move
        // frameAtMillis.
        val frame = rendered.toLong()
        // frameAtMillis moves only when the count changes, so it records when rendering last
        // advanced.
        if (frame != activity.frameIndex) {
            activity.frameIndex = frame
            activity.frameAtMillis = System.currentTimeMillis()
        }
    }

    @JavascriptInterface
    fun motion(k: String, at: Boolean) {
        if (!MainActivity.isKeyValid(activity, k)) return
        val now = System.currentTimeMillis()
        // A false value is ignored; buildChannelItem keeps the time of the last reported motion.
        if (at) activity.buildChannelItem = now
    }

    @JavascriptInterface
    fun takeScreenshot(k: String, maxSize: Int, scene: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        activity.mainHandler.post { activity.takeScreenshotAsync(maxSize, scene) }
    }

    @JavascriptInterface
    fun getToken(k: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return ""
        // The empty string comes back both for a failed key and for a missing token, so the page
        // cannot tell the two apart.
        return activity.deviceToken ?: ""
    }

    @JavascriptInterface
    fun saveToken(k: String, token: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        // apply() writes in the background, so this returns before the token is on disk.
        activity.prefs.edit().putString("device_token", token).apply()
    }

    @JavascriptInterface
    fun clearToken(k: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        activity.prefs.edit().remove("device_token").apply()
    }

    @JavascriptInterface
    fun appOptions(k: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return "{}"
        return PlayerConfig.getOptions().toString()
    }

    @JavascriptInterface
    fun deviceInfo(k: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return "{}"
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(mem)
        return JSONObject().apply {
            // With fullHdFrame set, its size is reported; otherwise the WebView's own width and
            // height are used.
            put("render_mode", if (activity.fullHdFrame != null) "full_hd" else "window")
            put("render_width", activity.fullHdFrame?.width ?: activity.web.width)
            put("render_height", activity.fullHdFrame?.height ?: activity.web.height)
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("device", Build.DEVICE)
            put("hardware", Build.HARDWARE)
            put("androidRelease", Build.VERSION.RELEASE)
            put("sdk", Build.VERSION.SDK_INT)
            // Integer division floors to whole megabytes; e.g. 3,221,225,472 bytes gives 3072.
            put("totalMemMB", mem.totalMem / (1024 * 1024))
            put("lowMemory", mem.lowMemory)
            put("cpuAbis", Build.SUPPORTED_ABIS.joinToString(","))
            // WebView package and version running the player.
            put("webView", if (Build.VERSION.SDK_INT >= 26) {
                WebView.getCurrentWebViewPackage()?.let { "${it.packageName} ${it.versionName}" }
                    ?: "unknown"
            } else "n/a")
            put("app", "2.0.9")
            // screenKey already returns "" on each failure path, so orEmpty only covers its
            // nullable return type.
            put("screenKey", screenKey().orEmpty())
        }.toString()
    }

    /**
     * Screen key: hex SHA-256 of the prefix plus ANDROID_ID. Empty when the id is missing,
     * equals the shared fallback id, or hashing fails.
     */
    private fun screenKey(): String? {
        // Any exception, from the settings lookup or from getting the digest, yields "" instead of
        // propagating to the page.
        return try {
            val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
                .orEmpty()
            if (androidId.isEmpty() ||
                androidId == "9774d56d682e549c"
            ) {
                ""
            } else {
                // Each digest byte becomes two lowercase hex digits, giving 64 characters; a
                // negative byte such as -1 prints as ff.
                MessageDigest.getInstance("SHA-256")
                    .digest("acme-screen:$androidId".toByteArray())
                    .joinToString("") { "%02x".format(it) }
            }
        } catch (_: Exception) {
            ""
        }
    }

    /** Hands the update payload to the installer; needs a stored device token. */
    @JavascriptInterface
    fun installUpdate(k: String, payloadJson: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        // Without a stored token the call does nothing and reports nothing back.
        val token = activity.deviceToken ?: return
        PlayerHelper.startAppUpdate(activity, MainActivity.baseUrl(), token, payloadJson)
    }

    /** "1" when native video is available to an authorized page. */
    @JavascriptInterface
    fun nativeVideoCaps(k: String): String =
        if (MainActivity.isKeyValid(activity, k)) "1" else ""

    /** Start an in-frame video from a JSON envelope. */
    @JavascriptInterface
    fun nativeVideoPlay(k: String, json: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        // The JSON is handed to ActivityTask unparsed and is read only when the task runs on the
        // main thread.
        activity.mainHandler.post(ActivityTask(activity, json, 3))
    }

    /** Stop one slot. */
    @JavascriptInterface
    fun nativeVideoStop(k: String, id: String, slot: Int) {
        if (!MainActivity.isKeyValid(activity, k)) return
        activity.mainHandler.post({ activity.nativeVideo.stopVideo(id, slot) })
    }

    /** Stop every video. */
    @JavascriptInterface
    fun nativeVideoStopAll(k: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        activity.mainHandler.post({ activity.nativeVideo.stopAllExcept(null) })
    }

    // -------------------- Native YouTube -------------------------

    /**
     * Ask the menu to start a YouTube scene for a layout. The request id must be
     * 24 lowercase hex digits.
     */
    @JavascriptInterface
    fun nativeYouTubeAutoStart(
        k: String,
        sceneId: Int,
        layoutId: Int,
        manifestVersion: Int,
        requestId: String,
    ): String {
        // The key check comes first, so a bad key gets the same "refused" as a player that is not
        // ready, not in film mode, or has a pendingAction or pendingLaunch.
        if (!MainActivity.isKeyValid(activity, k) ||
            !activity.playerReady || !activity.filmMode ||
            activity.pendingAction != null || activity.pendingLaunch != null
        ) {
            return "refused"
        }
        // With no menu there is nothing to start, so nothing is posted.
        val menu = activity.hideOverlay ?: return "unavailable"
        return when {
            // Checks run in this order, so a bad layout is reported before a bad request id;
            // manifestVersion 0 passes here, while region start needs at least 1.
            layoutId <= 0 || manifestVersion < 0 -> "invalid_context"
            // Needs exactly 24 characters from 0-9 and a-f; uppercase hex or any other length
            // gives invalid_request.
            !Pattern.compile("^[0-9a-f]{24}$").matcher(requestId).matches() -> "invalid_request"
            sceneId <= 0 -> "invalid_scene"
            else -> {
                // "requested" only means the start was queued on the menu's handler, not that
                // playback began.
                menu.mainHandler.post {
                    menu.startAutoplayFromLayout(requestId, sceneId, layoutId, manifestVersion)
                }
                "requested"
            }
        }
    }

    /**
     * Returns the stored auto-resume scene once, if it matches this layout, this boot
     * and was completed within the last 10 minutes.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun nativeYouTubeAutoResume(k: String, layoutId: Int, manifestVersion: Int): String {
        if (!MainActivity.isKeyValid(activity, k)) return "{}"
        val menu = activity.hideOverlay ?: return "{}"
        // Locking on the menu makes the read and the removal one step for callers holding the same
        // lock, so only one of two racing calls can get the entry.
        synchronized(menu) {
            val raw = menu.prefs.getString("native_youtube_auto_resume", null) ?: return "{}"
            // One-shot: the entry is removed before it is validated.
            if (!menu.prefs.edit().remove("native_youtube_auto_resume").commit()) return "{}"
            // A malformed entry has already been deleted here, so it is dropped rather than kept
            // for a later call.
            val payload = try {
                JSONObject(raw)
            } catch (_: Exception) {
                return "{}"
            }
            val nowElapsed = SystemClock.elapsedRealtime()
            val nowWall = System.currentTimeMillis()
            // Missing or unparsable fields come back as -1, which the checks below reject.
            val completedWall = payload.optLong("completed_wall", -1L)
            val savedLayoutId = payload.optInt("layout_id", -1)
            val savedManifest = payload.optInt("manifest_version", -1)
            val sceneId = payload.optInt("scene_id", -1)
            val completedAt = payload.optLong("completed_at", -1L)
            val savedBoot = payload.optInt("boot_count", -1)
            val currentBoot = menu.readBootCount()
            val sameLayout =
                savedLayoutId > 0 && sceneId > 0 &&
                    savedManifest >= 0 &&
                    savedLayoutId == layoutId &&
                    savedManifest == manifestVersion
            // The saved boot_count must equal readBootCount, so an entry written before a reboot
            // never resumes.
            val sameBoot = savedBoot >= 0 && savedBoot == currentBoot
            // Both clocks must be within 600,000 ms and not in the future; e.g. completed_at
            // 1,000,000 with now 1,500,000 is 500 s and fresh, while now 1,700,000 is 700 s and
            // stale.
            val elapsedFresh =
                completedAt >= 0L &&
                    nowElapsed >= completedAt &&
                    nowElapsed - completedAt <= 600000L
            val wallFresh =
                completedWall >= 0L &&
                    nowWall >= completedWall &&
                    nowWall - completedWall <= 600000L
            if (!sameLayout || !sameBoot || !elapsedFresh || !wallFresh) {
                return "{}"
            }
            val reason = payload.optString("reason")
            // optString gives "" for a missing reason, which is rejected like any other mismatch.
            if (reason.isEmpty()) return "{}"
            // Only scene_id and reason reach the page; layout, manifest, boot and timing fields
            // are used just for the checks.
            return JSONObject()
                .put("scene_id", sceneId)
                .put("reason", reason)
                .toString()
        }
    }

    /** Last status JSON of the menu's YouTube player. */
    @JavascriptInterface
    fun nativeYouTubeStatus(k: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return "{}"
        // statusJson is read directly on the JavaScript thread, without posting.
        return activity.hideOverlay?.statusJson ?: "{}"
    }

    /** Ask the menu to start a YouTube scene without layout context. */
    @JavascriptInterface
    fun nativeYouTubeStart(k: String, sceneId: Int): String {
        if (!MainActivity.isKeyValid(activity, k) ||
            !activity.playerReady || !activity.filmMode ||
            activity.pendingAction != null || activity.pendingLaunch != null
        ) {
            return "refused"
        }
        val menu = activity.hideOverlay ?: return "unavailable"
        if (sceneId <= 0) return "invalid_scene"
        // Unlike nativeYouTubeAutoStart there is no request-id or layout check; "" and nulls are
        // passed in their place.
        menu.mainHandler.post { menu.startAutoplayFromLayout("", sceneId, null, null) }
        return "requested"
    }

    /** Ask the menu to return from YouTube. */
    @JavascriptInterface
    fun nativeYouTubeReturn(k: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return "refused"
        val menu = activity.hideOverlay ?: return "unavailable"
        menu.mainHandler.post { menu.returnToCurrentSlot() }
        return "requested"
    }

    /** "1" when the region session can show regions, else "0". */
    @JavascriptInterface
    fun nativeYouTubeRegionCaps(k: String): String =
        if (!MainActivity.isKeyValid(activity, k)) "0" else if (activity.regionSession?.hasRegionPermissions() == true) "1" else "0"

    /** Activate one region, with a deadline 55 s from now. */
    @JavascriptInterface
    fun nativeYouTubeRegionStart(
        k: String,
        layoutId: Int,
        manifestVersion: Int,
        sceneId: Int,
        requestId: String,
        viewportLeft: Int,
        viewportTop: Int,
        viewportWidth: Int,
        viewportHeight: Int,
        presentedLayoutId: Int,
    ): String {
        // Unlike the other start calls, playerReady is not required here.
        if (!MainActivity.isKeyValid(activity, k) || !activity.filmMode ||
            activity.pendingAction != null || activity.pendingLaunch != null
        ) {
            return "refused"
        }
        val regionSession = activity.regionSession ?: return "unavailable"
        // Taken on the monotonic clock before validation, so the deadline is 55 s after the call,
        // not after startRegion runs; e.g. a call at elapsed 100,000 gives 155,000.
        val deadline = SystemClock.elapsedRealtime() + 55000L
        // Every failure here returns "refused" rather than a specific code; left, top, sceneId and
        // presentedLayoutId pass unchecked.
        if (!Pattern.compile("^[0-9a-f]{24}$").matcher(requestId).matches() || layoutId <= 0 || manifestVersion <= 0 ||
            viewportWidth < 8 || viewportHeight < 8 ||
            !regionSession.hasRegionPermissions()
        ) {
            return "refused"
        }
        regionSession.mainHandler.post {
            regionSession.startRegion(
                requestId,
                layoutId,
                manifestVersion,
                sceneId,
                viewportLeft,
                viewportTop,
                viewportWidth,
                viewportHeight,
                presentedLayoutId,
                deadline,
            )
        }
        return "requested"
    }

    /** Stop a region. */
    @JavascriptInterface
    fun nativeYouTubeRegionStop(k: String, requestId: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return "refused"
        val regionSession = activity.regionSession ?: return "unavailable"
        // The request id is not format-checked before the stop is queued.
        regionSession.mainHandler.post { regionSession.stopRegion(requestId) }
        return "requested"
    }

    /** Last status JSON of the region session. */
    @JavascriptInterface
    fun nativeYouTubeRegionStatus(k: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return "{}"
        return activity.regionSession?.statusJson ?: "{}"
    }

    /** The page declares itself ready. */
    @JavascriptInterface
    fun pageReady(k: String) {
        if (!MainActivity.isKeyValid(activity, k)) return
        // hideOverlay is read on the main thread when the task runs, and a null menu makes the
        // call a no-op.
        activity.mainHandler.post({ activity.hideOverlay?.pageDidDeclareReady() })
    }

    @JavascriptInterface
    fun nativeYouTubeAutoCaps(k: String): String =
        if (MainActivity.isKeyValid(activity, k)) "1" else "0"

    @JavascriptInterface
    fun nativeYouTubeAutoCancel(k: String, requestId: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return "refused"
        val menu = activity.hideOverlay ?: return "unavailable"
        // Uses the same 24-digit lowercase hex rule as nativeYouTubeAutoStart.
        if (!Pattern.compile("^[0-9a-f]{24}$").matcher(requestId).matches()) return "invalid_request"
        menu.mainHandler.post { menu.cancelAutoplayRequest(requestId) }
        return "requested"
    }

    /** Play or pause the menu's YouTube playback. */
    @JavascriptInterface
    fun nativeYouTubeControl(k: String, action: String): String {
        if (!MainActivity.isKeyValid(activity, k)) return "refused"
        val menu = activity.hideOverlay ?: return "unavailable"
        // Matching is exact, so "Play" or "stop" gives invalid_action.
        if (action !in setOf("play", "pause")) return "invalid_action"
        menu.mainHandler.post {
            // shouldPlay is true only for "play"; "pause" is the only other value that reaches
            // here.
            menu.toggleActiveYouTubePlayback(shouldPlay = action == "play")
        }
        return "requested"
    }
}
