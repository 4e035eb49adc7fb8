package app.overlay

import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import no.noviera.player.MainActivity
import org.json.JSONObject

/**
 * Hands a scene's YouTube video to the YouTube TV app until the plan's deadline, then brings the
 * player back. MainActivity.hideOverlay holds the one instance; the bridge calls it on the main
 * thread. A plan request (PlayerTask2 type 1 → PlanFetcher) leads to NativeYoutubeLaunchTask,
 * which takes a Ticket from sessionHolder; PollTask(0) (deadlineTask) then watches the deadline
 * and the app's media session until completeReturn ends the handoff.
 */
class NativeYoutubeHandoff(
    @JvmField val activity: MainActivity,
    @JvmField val prefs: SharedPreferences,
    @JvmField val mainHandler: Handler,
) {
    /** Telemetry events (native_youtube_start) go to the activity's event sink. */
    @JvmField val analytics: MainActivity = activity
    @JvmField val sessionHolder = TicketGate()
    @JvmField var mediaSession: MediaSessionBridge? = null
    @JvmField var pauseRequest: SessionPlaybackCallback? = null
    @JvmField val deadlineTask: Runnable = PollTask(0, this)
    /** While a pause is asked for, its PollTask 3 keeps PlayerUtil.deadlineAt 15 s ahead. */
    @JvmField val pauseHold = PlayerConfig2()

    /** The plan being played; null while no handoff runs. */
    @JvmField var pendingResume: JSONObject? = null
    /** True while an automatic plan request is on its way to a launch. */
    @JvmField var resumeIssued = false
    /** Request serial: a launch task carrying an older value only gives its occurrence back. */
    @JvmField var resumeDeadline = 0L
    @JvmField var autoRequestId = ""
    @JvmField var handoffPending = false

    @JvmField var pauseIssued = false
    @JvmField var lastCommand = ""
    @JvmField var commandObserved = false
    @JvmField var lastSeekMs = 0L
    @JvmField var stateUpdateMs = -1L

    /** Explicit returns (TaskRunner2 kind 3). */
    @JvmField var awaiting = false
    @JvmField var returnCount = 0L

    // Plan request fields, set by PlayerTask2 type 1.
    @JvmField var requestId = ""
    @JvmField var scene = 0
    @JvmField var layout = 0
    @JvmField var version = -1
    @JvmField var planSerial = 0
    @JvmField var planPending = false

    @Volatile
    var statusJson: String = JSONObject().put("status", "idle").put("active", false).toString()

    /** Plan requests are refused while a handoff holds a ticket (runner.job). */
    val runner: NativeYoutubeHandoff get() = this
    val job: Ticket? get() = sessionHolder.ticket

    /** Scene lookups for play/pause commands (PlayerTask run3) ask the server for the current plan. */
    val eventSink: NativeYoutubeHandoff get() = this

    fun sceneFor(sceneId: Int): Any? = PlanFetcher.request(activity, sceneId, layout, version, requestId, "")

    fun readBootCount(): Int = try {
        Settings.Global.getInt(activity.contentResolver, "boot_count", -1)
    } catch (_: Exception) {
        -1
    }

    fun publishStatus(status: String) {
        val plan = pendingResume
        statusJson = JSONObject()
            .put("status", status)
            .put("active", sessionHolder.ticket != null)
            .put("request_id", autoRequestId)
            .put("scene_id", plan?.optInt("scene_id") ?: scene)
            .put("layout_id", plan?.optInt("layout_id") ?: layout)
            .put("manifest_version", version)
            .put("command", lastCommand)
            .put("command_observed", commandObserved)
            .put("access", PlayerUtil.accessMode(activity))
            .toString()
    }

    fun startAutoplayFromLayout(requestId: String, sceneId: Int, layoutId: Int?, manifestVersion: Int?) {
        if (requestId.isNotEmpty()) {
            autoRequestId = requestId
            resumeIssued = true
        }
        PlayerTask2(this, requestId, sceneId, layoutId, manifestVersion).run()
    }

    fun cancelAutoplayRequest(requestId: String) = DispatchTask(this, requestId, 0).run()

    fun toggleActiveYouTubePlayback(shouldPlay: Boolean) {
        if (sessionHolder.ticket == null) {
            publishStatus("playback_not_ready")
            return
        }
        val held = pauseHold.paused
        pauseHold.paused = !shouldPlay
        if (!shouldPlay && !held) pauseHold.watchdog.run()
        DispatchTask(this, if (shouldPlay) "play" else "pause", 1).run()
    }

    fun returnToCurrentSlot() {
        if (sessionHolder.ticket == null) {
            publishStatus("idle")
            return
        }
        TaskRunner2(3, this).run()
    }

    /**
     * A handoff persisted by a process that is gone (the deadline alarm restarted the player)
     * is finished here once the page is ready: its occurrence is given back and, for automatic
     * plans, the auto-resume entry is written.
     */
    fun pageDidDeclareReady() {
        activity.playerReady = true
        if (sessionHolder.ticket != null) return
        val raw = prefs.getString("native_youtube_handoff", null) ?: return
        val plan = try { JSONObject(raw) } catch (_: Exception) { null }
        val editor = prefs.edit().remove("native_youtube_handoff")
        if (plan != null) {
            PlayerUtil.releaseOccurrence(activity, plan.optString("occurrence"))
            if (plan.optBoolean("automatic")) editor.putString("native_youtube_auto_resume", resumeEntry(plan, "deadline").toString())
        }
        editor.commit()
        PlayerUtil.cancelDeadline(activity)
        PlayerUtil.deadlineAt = 0L
        publishStatus("recovered")
    }

    /**
     * Ends the running handoff once: the ticket and the media session are dropped, the
     * occurrence and the deadline alarm are given back and the persisted state is cleared. An
     * explicit end brings the player back to the front.
     */
    fun completeReturn(reason: String, explicit: Boolean) {
        val ticket = sessionHolder.ticket
        val plan = pendingResume
        if (ticket == null) {
            publishStatus(reason)
            return
        }
        sessionHolder.release(ticket)
        mainHandler.removeCallbacks(deadlineTask)
        pauseHold.paused = false
        val session = mediaSession
        val callback = pauseRequest
        if (session != null && callback != null) {
            try { session.registerCallback(callback) } catch (_: Exception) {}
        }
        mediaSession = null
        pauseRequest = null
        pendingResume = null
        resumeIssued = false
        awaiting = false
        try { PlayerUtil.releaseOccurrence(activity, ticket.occurrence) } catch (_: Exception) {}
        PlayerUtil.cancelDeadline(activity)
        PlayerUtil.deadlineAt = 0L
        val editor = prefs.edit().remove("native_youtube_handoff")
        if (plan != null && plan.optBoolean("automatic")) {
            editor.putString("native_youtube_auto_resume", resumeEntry(plan, reason).toString())
        }
        editor.commit()
        if (explicit) {
            try {
                activity.startActivity(
                    Intent(activity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("start_reason", "native_youtube_return")
                )
            } catch (_: Exception) {}
        }
        publishStatus(reason)
    }

    private fun resumeEntry(plan: JSONObject, reason: String): JSONObject = JSONObject()
        .put("layout_id", plan.optInt("layout_id"))
        .put("manifest_version", plan.optInt("manifest_version", -1))
        .put("scene_id", plan.optInt("scene_id"))
        .put("completed_at", SystemClock.elapsedRealtime())
        .put("completed_wall", System.currentTimeMillis())
        .put("boot_count", readBootCount())
        .put("reason", reason)
}
