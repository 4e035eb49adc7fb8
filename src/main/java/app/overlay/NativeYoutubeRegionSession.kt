/*
 * Runs one session in which a third-party player is launched so that its video lands inside a
 * requested screen rectangle, while this app's own view moves into a system overlay window with a
 * mask layer. The companion's launchWhenReady checks the request against the stored plan, scene,
 * layout and manifest, searches for a player geometry that covers the rectangle, builds the
 * overlay, persists a recovery flag and starts a frame probe thread before firing the view intent.
 * finishSession tears all of this down once per request, and recoverRegionState repeats the
 * teardown later when a persisted flag shows an earlier cleanup did not complete. Every status
 * change is published as a JSON string in statusJson.
 */
package app.overlay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Point
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import java.util.regex.Pattern
import kotlin.math.absoluteValue
import kotlin.math.ceil
import no.noviera.player.MainActivity
import org.json.JSONObject

class NativeYoutubeRegionSession(
    @JvmField val activity: Activity,
    @JvmField val prefs: SharedPreferences,
    @JvmField val mainHandler: Handler,
    val sceneProvider: (String) -> Unit,
    @JvmField val telemetry: (String, JSONObject) -> Unit,
    val primaryViewProvider: () -> View?,
    val secondaryViewProvider: () -> Boolean,
    @JvmField val sceneReady: () -> Boolean,
    val secondaryViewSupplier: () -> View?,
) {

    /**
     * Bumped by every finishSession, so callbacks posted with an older generation return without
     * acting.
     */
    @JvmField var generation: Long = 0
    @JvmField var sceneId: Int = 0
    @JvmField var layoutId: Int = 0
    @JvmField var active: Boolean = false
    @JvmField var played: Boolean = false
    /**
     * Holds the expected rectangle until launchWhenReady replaces it with the request's own
     * rectangle once validation passes.
     */
    @JvmField var planRect: Box? = null
    @JvmField var retryCount: Int = 0
    var planAttempts: Int = 0
    @JvmField var expiryMs: Long = 0
    /**
     * Absolute elapsedRealtime limit checked at several points before launch; reaching it ends the
     * session as failed_timeout.
     */
    @JvmField var deadlineMs: Long = 0
    /**
     * True when the main task's bounds already equal the computed player rectangle, so no
     * force-stop was needed before launch.
     */
    @JvmField var warmStart = false
    @JvmField var overlayWindow: OverlayLayout? = null
    var videoView: View? = null
    @JvmField var frameProbe: ProcessHolder? = null
    /**
     * The mute flag is persisted under region_audio_muted with synchronous commits, so it survives
     * a process death and recoverRegionState can act on it.
     */
    @JvmField val audioHold = VideoOverlay(
        AudioMuteTask(this, 0),
        ControlFunction(this, 0),
        AudioMuteTask(this, 1),
        AudioMuteTask(this, 2),
        AudioMuteTask(this, 3))
    @JvmField var launchedAtMs: Long = 0
    @JvmField var launchNanos: Long = 0
    @JvmField var awaitingLaunch: Boolean = false

    /**
     * Starts at -1 while a request with no manifest_version reads as -2, so such a request never
     * matches.
     */
    @JvmField var manifestVersion: Int = -1
    @JvmField var eventBuffer = WhitespaceSplitter(3)
    @JvmField var mediaState = PlayerHelper(FormatFunction.NV)
    /**
     * Volatile so a reader on another thread sees the latest complete string; it is replaced as a
     * whole, never edited.
     */
    @Volatile
    var statusJson: String = JSONObject()
        .put("mode", "region").put("status", "idle").put("active", false).toString()

    @JvmField var autoRequestId = ""
    @JvmField var regionRect: Box? = null
    var videoId = ""
    var startSeconds = 0

    companion object {

        /**
         * Both global settings must read exactly 1; a missing setting counts as 0, and any
         * exception gives false.
         */
        private fun areSceneFlagsEnabled(context: Context): Boolean {
            return try {
                val resolver = context.contentResolver
                val enableFreeform = Settings.Global.getInt(resolver, "enable_freeform_support", 0)
                val forceResizable = Settings.Global.getInt(resolver, "force_resizable_activities", 0)
                enableFreeform == 1 && forceResizable == 1
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Returns false at the first denied permission; an empty permission list gives true.
         */
        private fun areRequiredPermissionsGranted(context: Context): Boolean {
            for (permission in TaskHelper.REQUIRED_PERMISSIONS) {
                val granted =
                    context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED
                if (!granted) return false
            }
            return true
        }

        /**
         * Probes by reflection that TaskInfo.configuration and Configuration.windowConfiguration
         * exist; any Throwable, including a missing class or field, gives false.
         */
        private fun isTaskInfoReady(): Boolean {
            return try {
                val taskInfoClass = Class.forName("android.app.TaskInfo")
                taskInfoClass.getField("configuration")
                val configurationClass = Class.forName("android.content.res.Configuration")
                configurationClass.getField("windowConfiguration")
                true
            } catch (_: Throwable) {
                false
            }
        }

        /**
         * Each return path either ends the session with a failed status or leaves it waiting;
         * nothing is retried after the scene becomes ready. The generation argument must equal
         * session.generation, and the session must be active, or the call does nothing.
         */
        @JvmStatic
        fun launchWhenReady(generation: Long, session: NativeYoutubeRegionSession, request: JSONObject?, waitStartMs: Long) {
            val sessionGeneration = session.generation
            if (generation != sessionGeneration || !session.active) return
            val now = SystemClock.elapsedRealtime()
            if (SessionUtils.isAtLeast(now, session.deadlineMs)) {
                session.finishSession("failed_timeout", session.autoRequestId, "")
                return
            }
            val sceneReady = session.sceneReady
            val sceneId = sceneReady()
            // While the scene is not ready, a ScenePoll is reposted every 250 ms with the same
            // generation and original waitStartMs, so the 20 s limit counts from the first wait,
            // not from each poll.
            if (sceneId != true) {
                val elapsed = SystemClock.elapsedRealtime() - waitStartMs
                if (elapsed > 20_000L) {
                    session.finishSession("failed_scene_not_ready", session.autoRequestId, "")
                } else {
                    session.publishState("waiting_scene")
                    session.mainHandler.postDelayed(
                        ScenePoll(generation, session, request, waitStartMs),
                        250L
                    )
                }
                return
            }
            // Deadline and scene are read again here; a scene that stops being ready at this point
            // fails at once instead of polling.
            if (SessionUtils.isAtLeast(SystemClock.elapsedRealtime(), session.deadlineMs)) {
                session.finishSession("failed_timeout", session.autoRequestId, "")
                return
            }
            val currentSceneState = session.sceneReady
            val sceneReady2 = currentSceneState()
            if (sceneReady2 != true) {
                session.finishSession("failed_scene_not_ready", session.autoRequestId, "")
                return
            }
            val plan = session.planRect ?: run {
                session.finishSession("failed_plan", session.autoRequestId, "")
                return
            }
            // A missing rect object or missing field becomes -1, which later fails the tolerance
            // or bounds checks.
            val rect = request?.optJSONObject("rect")
            val left = rect?.optInt("x", -1) ?: -1
            val top = rect?.optInt("y", -1) ?: -1
            val width = rect?.optInt("w", -1) ?: -1
            val height = rect?.optInt("h", -1) ?: -1
            val toleranceRect = Box(left, top, width, height)
            if (request == null) {
                session.finishSession("failed_plan", session.autoRequestId, "")
                return
            }
            val baseValid = request.optString("mode") == "region" && request.optBoolean("region_eligible")
            val currentSceneId = session.sceneId
            val sceneMatch = request.optInt("scene_id") == currentSceneId
            val currentLayoutId = session.layoutId
            val layoutMatch = request.optInt("layout_id") == currentLayoutId
            val currentManifestVersion = session.manifestVersion
            val manifestMatch = request.optInt("manifest_version", -2) == currentManifestVersion
            // Each of x, y, w and h must be within 4 px of the plan; for example, plan left 100
            // accepts request left 96 to 104 but rejects 105. The checks chain, so the first
            // mismatch makes all later ones false.
            val withinTolerance = (left - plan.left).absoluteValue <= 4
            var insidePlan = withinTolerance

            val geometryMatch = insidePlan && (top - plan.top).absoluteValue <= 4
            val widthMatch = geometryMatch && (width - plan.width).absoluteValue <= 4
            val heightMatch = widthMatch && (height - plan.height).absoluteValue <= 4
            val isValidState = baseValid && sceneMatch && layoutMatch && manifestMatch && heightMatch
            if (!isValidState) {
                session.finishSession("failed_plan", session.autoRequestId, "")
                return
            }
            session.videoId = request.optString("video_id")
            session.startSeconds = request.optInt("start_seconds", 0)
            // The video id must be exactly 11 characters from letters, digits, underscore and
            // hyphen, otherwise the request fails as failed_plan.
            val pattern = Pattern.compile("^[A-Za-z0-9_-]{11}$")
            val videoIdMatcher = pattern.matcher(session.videoId)
            val isNewRequest = videoIdMatcher.matches()
            if (!isNewRequest) {
                session.finishSession("failed_plan", session.autoRequestId, "")
                return
            }
            val startSeconds = session.startSeconds
            // Start offset is limited to 0 through 86400 seconds inclusive.
            if (startSeconds < 0 || startSeconds >= 86401) {
                session.finishSession("failed_plan", session.autoRequestId, "")
                return
            }
            val display = Point()
            session.activity.windowManager.defaultDisplay.getRealSize(display)
            // From here on, planRect is the request's own rectangle; the mask centre computed
            // later uses it.
            session.planRect = toleranceRect
            val playerW = 1920.0
            val playerH = 1080.0
            val screenWidth = display.x
            val screenHeight = display.y
            // Search for a player size and position whose visible video area covers the requested rect
            val regionPlayer = run regionPlayer@{
                // Rejects rectangles smaller than 8 px on a side or not fully inside the real
                // display size.
                if (width < 8 || height < 8 || left < 0 || top < 0 || left + width > screenWidth || top + height > screenHeight) return@regionPlayer null
                val controlTop = top - 57
                // A top edge above 57 px makes yRange negative and rules out every geometry.
                val yRange = controlTop * 2
                if (yRange < 0) return@regionPlayer null
                val centerX = width.toDouble() / 2.0 + left
                // Tries 16:9 player heights from the smallest that fits the rectangle's height and
                // width, up to 2160, returning the first player box whose visible area covers the
                // rectangle. Worked case on a 1920x1080 screen with rect 100,200,640x360: height
                // 360 gives width 640, left 100, top 143; the visible box is 100,200 to 686,395,
                // and since 686 is short of 740 the search goes on.
                for (playerHeight in maxOf(height, ceil(width.toDouble() * 9.0 / 16).toInt()) until 2161) {
                    val playerWidth = Math.round(playerHeight.toDouble() * 16.0 / 9).toInt()
                    val videoWidth = playerWidth - 108
                    if (videoWidth < 1) continue
                    val requiredVideoHeight = playerHeight
                    val playerLeft = maxOf(0, Math.round(centerX - playerWidth.toDouble() / 2.0).toInt())
                    for (offset in 0..yRange) {
                        val videoHeight = requiredVideoHeight + offset
                        val regionVideoHeight = videoHeight - 108
                        // Each extra unit of video height moves the player top up by half of it,
                        // using integer division, so the growth is split around controlTop.
                        val playerTop = controlTop - offset / 2
                        if (regionVideoHeight < 1 || playerTop < 0 || playerTop + regionVideoHeight > screenHeight) continue
                        val regionCapture = Box(playerLeft, playerTop, videoWidth, regionVideoHeight)
                        // Fits a 1920x1080 frame into playerWidth by videoHeight without
                        // distortion, then centres it horizontally and below the 57 px band.
                        val captureScale = minOf(playerWidth.toDouble() / playerW, videoHeight.toDouble() / playerH)
                        val captureWidth = Math.round(playerW * captureScale).toInt()
                        val captureHeight = Math.round(playerH * captureScale).toInt()
                        val controlEnd = 57
                        val captureLeft = playerLeft + Math.round((playerWidth - captureWidth).toDouble() / 2.0).toInt()
                        val captureTop = playerTop + controlEnd + Math.round((videoHeight - captureHeight).toDouble() / 2.0).toInt()
                        val structuralMarginSide = 54
                        // The visible area is the captured frame cut to the player box widened by
                        // 54 px on each side and to the screen, with 114 px removed from the
                        // frame's bottom.
                        val visibleLeft = maxOf(captureLeft, maxOf(playerLeft - structuralMarginSide, 0))
                        val structuralMarginTop = 54
                        val visibleTop = maxOf(captureTop, maxOf(playerTop - structuralMarginTop, 0))
                        val captureBottom = captureTop + captureHeight
                        val controlsEnd = 114
                        val visibleRight = minOf(captureLeft + captureWidth, minOf(playerLeft + videoWidth + structuralMarginSide, screenWidth))
                        val visibleBottom = minOf(captureBottom - controlsEnd, minOf(playerTop + regionVideoHeight, screenHeight))
                        val horizontalInvariant = visibleRight > visibleLeft
                        // An empty or inverted visible area skips this offset instead of ending
                        // the search.
                        val visibleRegion = (if (horizontalInvariant && visibleBottom > visibleTop) {
                            Box(visibleLeft, visibleTop, visibleRight - visibleLeft, visibleBottom - visibleTop)
                        } else {
                            null
                        }) ?: continue
                        val coversRegion = visibleRegion.left <= left
                        if (!coversRegion || visibleRegion.top > top) continue
                        val spansRight = visibleRegion.left + visibleRegion.width >= left + width
                        if (spansRight && visibleRegion.top + visibleRegion.height >= top + height) {
                            // Returns the player box, not the visible area; this box becomes
                            // regionRect and is later compared with the main task bounds.
                            return@regionPlayer regionCapture
                        }
                    }
                }
                null
            }
            if (regionPlayer == null) {
                session.finishSession("failed_geometry", session.autoRequestId, "")
                return
            }
            session.regionRect = regionPlayer
            val now2 = SystemClock.elapsedRealtime()
            // The session is allowed the request's duration_ms plus 5 s; a missing duration gives
            // a 5 s limit.
            session.expiryMs = now2 + request.optLong("duration_ms", 0L) + 5_000L
            val mainView = session.primaryViewProvider.invoke()
            if (mainView == null) {
                session.finishSession("failed_overlay", session.autoRequestId, "")
                return
            }
            val activity = session.activity
            val systemService = activity.getSystemService("window")
            val mediaLayer = systemService as WindowManager
            // Keys pressed while the overlay window has focus go on to the activity.
            val container = OverlayLayout(activity, ControlFunction(session, 1))
            val layoutParams = WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2038, 16779008, -3)
            session.overlayWindow = container
            session.videoView = mainView
            // Steps run in this order: the app view is taken from its parent, a placeholder
            // becomes the activity content, and the view goes into the overlay container. The mask
            // goes just above the anchor view in the anchor's parent, or on top inside the
            // container when there is no anchor. Any exception undoes the overlay and fails.
            try {
                val parent = mainView.parent as? ViewGroup
                parent?.removeView(mainView)
                val placeholder = View(activity)
                placeholder.setBackgroundColor(-16777216)
                activity.setContentView(placeholder)
                container.addView(mainView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                val anchorView = session.secondaryViewSupplier.invoke()
                val anchorParent = anchorView?.parent as? ViewGroup
                val maskLayer = container.location as MaskView
                if (anchorParent != null) {
                    val index = anchorParent.indexOfChild(anchorView) + 1
                    anchorParent.addView(maskLayer, index, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                } else {
                    container.addView(maskLayer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
                mediaLayer.addView(container, layoutParams)
                container.isFocusable = true
                container.requestFocus()
            } catch (_: Exception) {
                session.removeOverlay()
                session.finishSession("failed_overlay", session.autoRequestId, "")
                return
            }
            // The deadline is stored and scheduled before the recovery flag is written, so a crash
            // after this point still has both the deadline and the flag.
            PlayerUtil.deadlineAt = session.expiryMs
            PlayerUtil.scheduleDeadline(session.activity, session.expiryMs)
            // If the flag cannot be committed, setRegionActive is tried anyway so that
            // recoverRegionState still sees pending work, and the session fails as
            // failed_recovery.
            if (!session.prefs.edit().putBoolean("region_active", true).commit()) {
                session.setRegionActive()
                session.finishSession("failed_recovery", session.autoRequestId, "")
                return
            }
            val bounds = TaskHelper.findMainTaskBounds(session.activity)
            val launchMatchesRegion = bounds == session.regionRect
            session.warmStart = launchMatchesRegion
            // When the existing task does not already sit at the computed rectangle, the player
            // package must be force-stopped and gone from the media session list before launch, or
            // the session fails as failed_stop.
            if (!launchMatchesRegion && !session.noYoutubeSession()) {
                session.finishSession("failed_stop", session.autoRequestId, "")
                return
            }
            val planned = session.planRect
            if (planned != null) {
                val overlay = session.overlayWindow
                if (overlay != null) {
                    // Starts the mask as a 2x2 box at the plan's centre with no radius; for plan
                    // 100,200,640x360 that is 420,380.
                    val centerLeft = planned.left + planned.width / 2
                    val centerTop = planned.top + planned.height / 2
                    val maskLayer = overlay.location as MaskView
                    maskLayer.hole = Box(centerLeft, centerTop, 2, 2)
                    maskLayer.radius = 0
                    maskLayer.invalidate()
                }
            }
            // A false result from the audioHold call ends the session before any probe thread
            // starts.
            if (!session.audioHold.shouldPlay()) {
                session.finishSession("failed_audio_hold", session.autoRequestId, "")
                return
            }
            session.eventBuffer = WhitespaceSplitter(1)

            session.mediaState = PlayerHelper(FormatFunction.NW)
            val frameProbe = ProcessHolder()
            // The worker thread starts only if the probe was not already running; its state is
            // seeded with an empty sample, so finishSession can always read one.
            if (frameProbe.running.compareAndSet(false, true)) {
                frameProbe.state.set(NativeProbeSample(0L, 0L, 0L, 0L, 0, 16383))
                val worker = Runnable { frameProbe.runLoop() }
                // Daemon, so this thread alone does not keep the process alive.
                val thread = Thread(worker).apply {
                    name = "NovieraYouTubeFrames"
                    isDaemon = true
                    start()
                }
                frameProbe.workerThread = thread
            }
            session.frameProbe = frameProbe
            val initNow = SystemClock.elapsedRealtime()
            // Deadline and scene are read once more because overlay setup and force-stop may have
            // taken time.
            if (SessionUtils.isAtLeast(initNow, session.deadlineMs)) {
                session.finishSession("failed_timeout", session.autoRequestId, "")
                return
            }
            val readyState = session.sceneReady
            val sceneReadyNow = readyState()
            if (sceneReadyNow != true) {
                session.finishSession("failed_scene_not_ready", session.autoRequestId, "")
                return
            }
            // Captured before launch so the watchdog is tied to this attempt; a later
            // finishSession makes it stale.
            val initialGeneration = session.generation
            session.publishState("launching")
            session.awaitingLaunch = false
            val uri = Uri.Builder()
                .scheme("https")
                .authority("www.youtube.com")
                .path("/watch")
                .appendQueryParameter("v", session.videoId)
                .appendQueryParameter("t", session.startSeconds.toString())
                .build()
            val intent = Intent(Intent.ACTION_VIEW, uri)
                .setPackage("com.google.android.youtube.tv")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Checking that an activity resolves avoids a launch that can only throw; either
            // failure ends as failed_launch.
            val resolves = intent.resolveActivity(activity.packageManager) != null
            if (!resolves) {
                session.finishSession("failed_launch", session.autoRequestId, "")
                return
            }
            try {
                activity.startActivity(intent)
            } catch (_: Exception) {
                session.finishSession("failed_launch", session.autoRequestId, "")
                return
            }
            session.launchedAtMs = SystemClock.elapsedRealtime()
            session.launchNanos = System.nanoTime()
            val currentState = session.mediaState
            val launch = mapOf("launch_ns" to session.launchNanos, "generation" to initialGeneration)
            synchronized(currentState) { currentState.state.putAll(launch) }
            // The first watchdog check runs 500 ms after launch.
            session.mainHandler.postDelayed(RegionWatchdog(initialGeneration, session), 500L)
        }
    }

    /**
     * Bridge nativeYouTubeRegionStart: RecoveryTask replaces any running request and starts this
     * one; the page's tenth value becomes the mask's corner radius (retryCount).
     */
    fun startRegion(requestId: String, layoutId: Int, manifestVersion: Int, sceneId: Int, left: Int, top: Int,
                    width: Int, height: Int, presentedLayoutId: Int, deadline: Long) =
        RecoveryTask(this, requestId, sceneId, layoutId, manifestVersion, left, top, width, height,
            presentedLayoutId, deadline).run()

    /** Bridge nativeYouTubeRegionStop: ends the request as stopped if it is still the current one. */
    fun stopRegion(requestId: String) = TaskRunner(this, requestId, 6).run()

    /**
     * Each check runs only while all earlier ones pass, so the reflection probe runs last.
     */
    fun hasRegionPermissions(): Boolean = activity.checkSelfPermission(Manifest.permission.DUMP)
        .equals(PackageManager.PERMISSION_GRANTED)
        && secondaryViewProvider.invoke()
        && Settings.canDrawOverlays(activity)
        && PlayerUtil.hasMediaControlPermission(activity)
        && areSceneFlagsEnabled(activity)
        && areRequiredPermissionsGranted(activity)
        && isTaskInfoReady()

    /**
     * Acts once per active request: a call with another request id, or a repeat call, returns at
     * once. The generation bump and active=false come before teardown, so posted callbacks and
     * repeat calls stop. When cleanup fails, the recovery flag stays set and the status becomes
     * failed_cleanup.
     */
    fun finishSession(status: String, requestId: String, detail: String) {
        if (!active || requestId != autoRequestId) return
        val probe = frameProbe
        // Reads the probe's last sample before stopping it; without a probe, an empty sample is
        // used.
        val probeOutcome = if (probe != null) probe.state.get() as NativeProbeSample else NativeProbeSample(0L, 0L, 0L, 0L, 0, 16383)
        generation += 1
        active = false

        frameProbe?.let { it.stop() }
        frameProbe = null
        overlayWindow?.let {
            val overlay = it.location as MaskView
            overlay.hole = null
            overlay.radius = 0
            overlay.invalidate()
        }
        val restoreMuteState = prefs.getBoolean("region_audio_muted", false)
        // The player is only paused and kept when the requested status is not a failure and no
        // muted flag is persisted.
        var cleanupSuccess = status.startsWith("failed").not()
        var producerStopped = false
        // YouTube is kept running when all of its sessions end up paused or stopped
        var keptYoutube = false
        if (cleanupSuccess && !restoreMuteState) {
            try {
                val allSessions = PlayerUtil.getAllSessions(activity)
                if (allSessions != null) {
                    val activeToStop = allSessions.filter { it.packageName == "com.google.android.youtube.tv" }
                    activeToStop.forEach {
                        // Pauses only sessions that advertise ACTION_PAUSE; a missing playback
                        // state counts as no actions.
                        if (((it.playbackState?.actions ?: 0L) and PlaybackState.ACTION_PAUSE) != 0L) {
                            it.transportControls.pause()
                        }
                    }
                    val sessionAfterStop = PlayerUtil.getAllSessions(activity)
                        ?.filter { it.packageName == "com.google.android.youtube.tv" }
                    if (sessionAfterStop != null && sessionAfterStop.isNotEmpty()) {
                        // Kept only if at least one player session remains and every one reports
                        // none, stopped or paused; any exception leaves it not kept.
                        keptYoutube = sessionAfterStop.all {
                            val ps = it.playbackState
                            ps?.state in listOf(
                                PlaybackState.STATE_NONE,
                                PlaybackState.STATE_STOPPED,
                                PlaybackState.STATE_PAUSED
                            )
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }
        // A player that is not kept is force-stopped; producerStopped is true only if no player
        // session remains afterwards.
        if (!keptYoutube) {
            producerStopped = noYoutubeSession()
        }
        val contentRestored = removeOverlay()
        if (keptYoutube) {
            // When kept, the app's main activity is brought to the front; if that throws, the
            // player is force-stopped instead and no longer counts as kept.
            try {
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("start_reason", "native_youtube_region_return")
                )
            } catch (_: Exception) {
                producerStopped = noYoutubeSession()
                keptYoutube = false
            }
        }
        // With the player stopped, audio success comes from the audioHold call; with it kept,
        // audio counts as restored only while no muted flag remains.
        val restoredAudio = if (producerStopped) {
            audioHold.checkAllowed()
        } else {
            keptYoutube && !prefs.getBoolean("region_audio_muted", false)
        }
        // The audioHold call is repeated when the player could be neither stopped nor kept.
        if (!producerStopped && !keptYoutube) {
            audioHold.shouldPlay()
        }

        // clearRegionFlag runs only when all earlier parts succeeded, because && stops at the
        // first false.
        cleanupSuccess = (producerStopped || keptYoutube) && restoredAudio && contentRestored && clearRegionFlag()
        val kept = if (cleanupSuccess) keptYoutube else false
        if (!cleanupSuccess) {
            setRegionActive()
        }
        var finalStatus = status
        if (!cleanupSuccess) finalStatus = "failed_cleanup"
        // The scheduled deadline is cancelled only on full success, while deadlineAt is always
        // reset to 0.
        if (cleanupSuccess) {
            PlayerUtil.cancelDeadline(activity)
        }
        PlayerUtil.deadlineAt = 0L
        val currentState = mediaState
        SystemClock.elapsedRealtime()
        // Maps the final status to a code; every status not listed, including failed_cleanup,
        // becomes 6.
        val statusCode = when (finalStatus) {
            "stopped" -> 4
            "failed_timeout" -> 2
            "replaced" -> 5
            "deadline" -> 3
            else -> 6
        }
        val outcome = mapOf(
            "status" to statusCode,
            "played" to (if (played) 1 else 0),
            "seq" to probeOutcome.sequence,
            "presented_ns" to probeOutcome.presented,
            "probe_outcome" to probeOutcome.outcome
        )
        synchronized(currentState) { currentState.state.putAll(outcome) }
        publishState(finalStatus)
        telemetry(
            "native_youtube_region",
            JSONObject()
                .put("scene", sceneId).put("layout", layoutId).put("status", finalStatus)
                .put("requested_status", status).put("played", played).put("detail", detail)
                .put("warm", warmStart).put("kept", kept).put("producer_stopped", producerStopped)
                .put("audio_restored", restoredAudio).put("content_restored", contentRestored).put("cleanup_ok", cleanupSuccess)
        )
    }

    /**
     * Returns true only when the force-stop reports success, the session list can be read, and no
     * player session remains; a null list gives false.
     */
    fun noYoutubeSession(): Boolean {
        if (!TaskHelper.forceStopYouTube(activity)) return false
        val sessions = PlayerUtil.getAllSessions(activity) ?: return false
        val hasYouTube = sessions.any { it.packageName == "com.google.android.youtube.tv" }
        return !hasYouTube
    }

    fun publishState(status: String) {
        val state = JSONObject().put("mode", "region").put("status", status).put("active", active)
            .put("auto_request_id", autoRequestId).put("scene_id", sceneId).put("layout_id", layoutId)
            .put("manifest_version", manifestVersion).put("playing", played)
        // frame is an empty string while no player rectangle has been computed.
        val frame = regionRect?.let { SessionUtils.formatKey(it) } ?: ""
        statusJson = state.put("frame", frame).toString()
    }

    /**
     * Refuses while a session is active. With neither persisted flag set, there is nothing to do
     * and it returns true. Otherwise it repeats the teardown of finishSession without the option
     * to keep the player, and on any failure leaves region_active set for a later attempt.
     */
    fun recoverRegionState(): Boolean {
        if (active) return false
        val hadMedia = prefs.getBoolean("region_active", false) || prefs.getBoolean("region_audio_muted", false)
        if (!hadMedia) return true
        // The flag is set before work starts, so a crash during recovery still leaves it to be
        // found.
        setRegionActive()
        val producerStopped = noYoutubeSession()
        val restoredAudio = if (producerStopped) audioHold.checkAllowed() else false
        if (!producerStopped) {
            audioHold.shouldPlay()
        }
        val contentRestored = removeOverlay()
        if (producerStopped && restoredAudio && contentRestored && clearRegionFlag()) {
            PlayerUtil.cancelDeadline(activity)
            PlayerUtil.deadlineAt = 0L
            return true
        }
        setRegionActive()
        return false
    }

    fun setRegionActive() {
        // Exceptions and a false commit are both ignored; callers that need to know the result
        // read the flag back themselves.
        try {
            prefs.edit().putBoolean("region_active", true).commit()
        } catch (_: Exception) {}
    }

    fun clearRegionFlag(): Boolean {
        val cleared = try {
            // Success needs both the commit to succeed and a read-back showing the key is gone; on
            // failure the flag is written again, so a failure never leaves it cleared.
            prefs.edit().remove("region_active").commit() && !prefs.getBoolean("region_active", false)
        } catch (_: Exception) {
            false
        }
        if (!cleared) {
            setRegionActive()
        }
        return cleared
    }

    /**
     * Returns true only when the overlay is gone and the app view is again in the activity's own
     * window. Fields are cleared only once the overlay is detached, so a failed call can be
     * repeated.
     */
    fun removeOverlay(): Boolean {
        val overlay = overlayWindow
        // When no view was stored, the one from primaryViewProvider is used, which lets recovery
        // work after the fields were lost.
        val video = videoView ?: primaryViewProvider.invoke()

        var overlayDetached = overlay == null

        if (overlay != null) {
            try {
                val mask = overlay.location as MaskView
                mask.hole = null
                mask.radius = 0
                mask.invalidate()
                (mask.parent as? ViewGroup)?.removeView(mask)
                if (video != null && video.parent == overlay) {
                    overlay.removeView(video)
                }
                val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // Removes the window at once, before the view is put back into the activity, so
                // the view is never in two windows.
                wm.removeViewImmediate(overlay)
                overlayDetached = true
            } catch (_: Exception) {
                // After an exception, the overlay counts as removed if it is no longer attached.
                overlayDetached = overlay.isAttachedToWindow.not()
            }
        }
        var viewAttached = false
        if (video != null) {
            try {
                // The view becomes the activity content only when it has no parent; a view still
                // held elsewhere is left alone and fails the root check.
                if (video.parent == null) {
                    activity.setContentView(video)
                }
                // With no view to restore, viewAttached stays false and the method reports
                // failure.
                viewAttached = overlayDetached && (video.rootView == activity.window.decorView)
            } catch (_: Exception) {
                viewAttached = false
            }
        }
        if (overlayDetached) {
            overlayWindow = null
            videoView = null
        }
        return overlayDetached && viewAttached
    }
}
