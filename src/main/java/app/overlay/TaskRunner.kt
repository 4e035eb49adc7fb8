/*
 * Dispatches one of several unrelated background or UI-thread jobs chosen by kind, with first and
 * second cast to whatever that branch expects, so a wrong pairing of kind and arguments fails with
 * a ClassCastException. Kinds 1 and 2 work as a pair: the Wi-Fi join in kind 1 blocks its thread
 * and, on failure, posts a kind 2 runner to BleSetup's main handler to publish the failure. Kind 5
 * reapplies config to MainActivity and ends in checkSafeMode when a session exists. Several
 * branches first check that the view or request they captured is still current, so a late runner
 * does nothing.
 */
package app.overlay

import android.app.Activity
import android.content.Context
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import no.noviera.player.MainActivity
import org.json.JSONObject

class TaskRunner(val first: Any?, val second: Any?, val kind: Int) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (this.kind) {
            0 -> {
                val om = this.first as OverlayMenu
                val fov = this.second as GuideOverlayView
                // Acts only if the overlay is still the captured view, so a stale runner cannot
                // dismiss a newer overlay.
                if (om.overlayView === fov) {
                    om.dismiss(true, true)
                }
            }
            1 -> {
                // Joins the requested Wi-Fi network; on failure falls back to the network used before.
                val handler = BleSetup.mainHandler
                val wm = this.first as WifiManager
                val cfg = this.second as Pair<String, String>
                val password = cfg.second
                var netId = -1
                var added = false
                try {
                    // Records the active network before changing anything, so the failure path can
                    // return to it and avoid removing it.
                    BleSetup.networkId = try {
                        wm.connectionInfo?.networkId ?: -1
                    } catch (ignored: Throwable) {
                        -1
                    }
                    val conf = WifiConfiguration()
                    // WifiConfiguration expects a quoted SSID for plain names; the same quoted
                    // form is compared against stored entries below.
                    conf.SSID = "\"" + cfg.first + "\""
                    // An empty password configures an open network; any other value is used as a
                    // WPA pre-shared key.
                    if (password.isEmpty()) {
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    } else {
                        conf.preSharedKey = "\"" + password + "\""
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    }
                    val existing = try {
                        wm.configuredNetworks?.firstOrNull { it.SSID == conf.SSID }
                    } catch (ignored: Throwable) {
                        null
                    }
                    if (existing != null) {
                        conf.networkId = existing.networkId
                        netId = wm.updateNetwork(conf)
                        // If updating a stored entry is refused, its existing id is still used for
                        // the connection attempt.
                        if (netId < 0) {
                            netId = existing.networkId
                        }
                    } else {
                        netId = wm.addNetwork(conf)
                        added = true
                    }
                    if (netId < 0) {
                        throw IllegalStateException("add_network_refused")
                    }
                    if (!wm.enableNetwork(netId, true)) {
                        throw IllegalStateException("enable_refused")
                    }
                    // Polls once a second for up to 45 seconds, blocking this thread, until the
                    // device reports this network id, a COMPLETED supplicant state and working
                    // internet; only then is the configuration saved and success posted.
                    wm.reconnect()
                    val start = SystemClock.uptimeMillis()
                    while (SystemClock.uptimeMillis() - start < 45000L) {
                        Thread.sleep(1000L)
                        val info = try {
                            wm.connectionInfo
                        } catch (ignored: Throwable) {
                            null
                        }
                        if (info != null && info.networkId == netId &&
                            info.supplicantState == SupplicantState.COMPLETED &&
                            BleSetup.hasInternet()
                        ) {
                            wm.saveConfiguration()
                            handler.post(TaskRunner2(0, cfg))
                            return
                        }
                    }
                    throw IllegalStateException("no_connection")
                } catch (e: Throwable) {
                    // The thrown message becomes the failure reason, such as "add_network_refused"
                    // or "no_connection", with the exception class name used when there is no
                    // message.
                    val message = e.message ?: e.javaClass.simpleName
                    try {
                        // Removes the entry this attempt added unless it is the one that was active
                        // before.
                        if (added && netId >= 0 && BleSetup.networkId != netId) {
                            wm.removeNetwork(netId)
                        }
                        val previous = BleSetup.networkId
                        if (previous >= 0) {
                            wm.enableNetwork(previous, true)
                            wm.reconnect()
                        }
                    } catch (ignored: Throwable) { }
                    // Reporting is posted to the main handler, where kind 2 clears the joining
                    // flag.
                    handler.post(TaskRunner(message, cfg, 2))
                }
            }
            2 -> {
                val cfg = this.second as Pair<String, String>
                BleSetup.joining = false
                val reason = this.first as String
                BleSetup.publishStatus("failed", reason, cfg.first)
                BleSetup.logger(("ble: join failed: " + reason) + ", back to the previous network")
            }
            3 -> {
                val vh = this.first as VideoHolder
                val tv = this.second as TextureView
                // Detaches only if the holder still shows this TextureView, so a newer view is
                // left attached.
                if (vh.videoView === tv) {
                    vh.detachView()
                }
            }
            4 -> {
                val activity = this.first as MainActivity
                val done = this.second as (Boolean) -> Unit
                val deviceMissing = try {
                    val connection = activity.openConnection(MainActivity.apiBase() + "/player/manifest.php")
                    var body = ""
                    val responseCode = try {
                        // Both timeouts are six seconds; the connection is disconnected in the
                        // finally block whatever happens.
                        connection.connectTimeout = 6000
                        connection.readTimeout = 6000
                        val responseCode = connection.responseCode
                        // The error body is read only for a 404 and cut to 2000 characters, since
                        // it is needed only to look for the code field.
                        if (responseCode == 404) {
                            val errorStream = connection.errorStream
                            if (errorStream != null) {
                                body = errorStream.bufferedReader().use { it.readText().take(2000) }
                            }
                        }
                        responseCode
                    } finally {
                        connection.disconnect()
                    }
                    var code = ""
                    if (responseCode == 404) {
                        try {
                            code = JSONObject(body).optString("code")
                        } catch (ignored: Exception) { }
                    }
                    // For example, a 404 with {"code":"device_not_found"} gives true, while a 500,
                    // a 404 with unparsable JSON, or a network exception give false.
                    responseCode == 404 && code == "device_not_found"
                } catch (e: Exception) {
                    false
                }
                // reports false only when the server answers 404 with device_not_found
                activity.runOnUiThread(DoneRunnable(done, !deviceMissing))
            }
            5 -> {
                val activity = this.first as MainActivity
                val status = this.second as JSONObject?
                if (PlayerConfig.getSection("render").optBoolean("full_hd", false) != activity.fullHd) {
                    activity.relaunch("render_mode")
                } else {
                    val current = activity.nowPlaying.current
                    val title = if (current != null) activity.titleFor(current) else null
                    if (title != null) {
                        activity.banner?.setTitle(title)
                    }
                    activity.rootView.layoutDirection =
                        if (PlayerConfig.getSectionString("look", "lang") == "ar") View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                    val oldPosition = activity.position
                    val oldMirrored = activity.mirrored
                    // forcedTurn is reset before the layout passes so that a value of 0 or more
                    // afterwards can only have been set by this layout run.
                    ScreenOrientation.forcedTurn = -1
                    activity.channels.offset = 0
                    activity.layoutScreen()
                    activity.layoutChannels()
                    activity.layoutOverlays()
                    val editor = activity.prefs.edit()
                    val turn = if (ScreenOrientation.forcedTurn >= 0) {
                        ScreenOrientation.forcedTurn
                    } else {
                        PlayerConfig.getOptions().optJSONObject("screen")?.optInt("turn", 0) ?: 0
                    }
                    // Only 90, 180 and 270 are stored as confirmed turns; for example 45 or -1 is
                    // stored as 0.
                    editor.putInt("turn_confirmed", if (turn != 90 && turn != 180 && turn != 270) 0 else turn).commit()
                    // The position-change event is sent only when a previous position is known,
                    // more than 15 seconds have passed since startedAt, and the position or
                    // mirroring actually changed.
                    if (oldPosition != -1 && System.currentTimeMillis() - activity.startedAt > 15000L &&
                        (oldPosition != activity.position || oldMirrored != activity.mirrored)
                    ) {
                        val data = JSONObject().put("from", oldPosition).put("to", activity.position)
                            .put("mirror", activity.mirrored == true)
                            .put("native", ScreenOrientation.nativePosition == activity.position)
                        activity.sendEvent("screen_position_applied", data)
                        val positionName = PlayerConfig.getOptions().optJSONObject("screen")?.optString("position", "") ?: ""
                        // When the new position is the native one without a mirroring change and
                        // no notice is showing, no turning box is shown and only the safe-mode
                        // check runs.
                        if (oldMirrored == activity.mirrored && ScreenOrientation.nativePosition == activity.position &&
                            activity.activeNotice == null
                        ) {
                            if (activity.session != null) {
                                checkSafeMode(activity, status)
                            }
                        } else {
                            var message = ""
                            // The message is taken from channel_msgs under "scr_" plus the
                            // position name, falling back to the raw name, and stays empty if
                            // there is no name.
                            if (positionName.length != 0) {
                                message = PlayerConfig.getSectionString("channel_msgs", "scr_" + positionName)
                                if (message.length == 0) {
                                    message = positionName
                                }
                            }
                            activity.turning = true
                            activity.prefs.edit().putString("box_next", "turn|" + message).commit()
                            activity.showBox(OverlayMenu.menuMessage("turning", "Turning the screen"), StartupStep.TURN, HintKind.DET, message)
                            activity.turnProgress = 0.0f
                            activity.setDim(0.6f)
                            val banner = activity.banner
                            // Kotlin's % keeps the dividend's sign, so 540 is added to stay
                            // non-negative; from 270 to 0 the angle is (270 + 540) % 360 - 180 =
                            // -90, and from 0 to 270 it is (-270 + 540) % 360 - 180 = 90.
                            if (banner != null) {
                                // signed rotation in the range -180..179 from the old to the new position
                                banner.turnAngle = ((oldPosition - activity.position) % 360 + 540) % 360 - 180
                                banner.turnStartedAt = SystemClock.uptimeMillis()
                                banner.invalidate()
                            }
                            // The follow-up activity task is scheduled 1.8 seconds later, after
                            // the turning box is shown.
                            activity.handler.postDelayed(MainActivityTask(activity, 13), 1800L)
                        }
                    } else if (activity.session != null) {
                        checkSafeMode(activity, status)
                    }
                }
            }
            6 -> {
                val session = this.first as NativeYoutubeRegionSession
                val requestId = this.second as String
                // Stops only if the session is still active and still serving this request id.
                if (session.active && requestId == session.autoRequestId) {
                    session.finishSession("stopped", session.autoRequestId, "")
                }
            }
            7 -> {
                ((this.first as MediaController.Callback).onPlaybackStateChanged(this.second as PlaybackState?))
            }
            8 -> {
                val context = this.first as Context
                val handler = this.second as VideoOverlay
                try {
                    // Reboot needs system permissions; when it throws, the failure is reported
                    // through the players callback, cast to a string consumer.
                    val pm = context.getSystemService("power") as PowerManager
                    pm.reboot(null)
                } catch (e: Throwable) {
                    (handler.players as (String) -> Unit)("cmd: reboot refused: " + e.javaClass.simpleName)
                }
            }
            9 -> {
                val cache = this.first as ImageCache
                val url = this.second as String
                try {
                    // A null bitmap and a thrown error both mark the URL as failed; only a thrown
                    // error also sets lastError.
                    val bitmap = cache.download(url)
                    if (bitmap != null) {
                        cache.memoryCache.put(url, bitmap)
                        cache.loadedCount++
                    } else {
                        cache.failed.put(url, true)
                    }
                } catch (e: Throwable) {
                    cache.failed.put(url, true)
                    cache.lastError = url + ": " + e
                } finally {
                    // The URL always leaves pending, so whatever code later checks pending can
                    // request it again.
                    cache.pending.remove(url)
                }
            }
            10 -> {
                val playerThread = this.first as ScenePlaylist
                val artwork = this.second as FilmPlayerView
                try {
                    // Builds a new playlist from the same context, config, log and content,
                    // leaving the current one unchanged.
                    val thread = ScenePlaylist(playerThread.context, playerThread.conf, playerThread.log, playerThread.content)
                    thread.reload()
                    // The rebuilt scene is installed only if it has units and no other scene is
                    // already waiting.
                    if (thread.units.size > 0 && artwork.pendingScene == null) {
                        artwork.pendingScene = thread
                        artwork.logLine("fi: film rebuilt at a campaign start or end")
                    }
                } catch (e: Throwable) {
                    artwork.logLine("fi: rebuild failed: " + e)
                } finally {
                    // partnerSent is cleared on success, failure and when the result is discarded.
                    artwork.partnerSent = false
                }
            }
            11 -> {
                TemplateLabSupport.startTemplateLab(this.first as Activity, this.second as (Any?) -> Any?)
            }
            12 -> {
                AppUtils.runOnce(this.first as kotlin.jvm.internal.Ref.BooleanRef, this.second as () -> Any?)
            }
            else -> {
                val column = this.first as LinearLayout
                val banner = this.second as BannerView
                val badgeLp = (column.layoutParams as FrameLayout.LayoutParams)
                val snapshot = banner.snapshot()
                val tyLay = banner.titleLayout
                val density = snapshot.density
                val cachedHeight = (tyLay?.height ?: (45f * density).toInt()).toFloat()
                // The column sits 44 dp below the header plus the title height, using 45 dp when
                // there is no title layout; at density 2 with a header of 100 px and no title this
                // gives 88 + 100 + 90 = 278 px.
                badgeLp.topMargin = (density * 44f + (snapshot.headerHeight + cachedHeight)).toInt()
                column.requestLayout()
            }
        }
    }

    /**
     * Requires a non-null status; the !! throws otherwise.
     */
    private fun checkSafeMode(activity: MainActivity, status: JSONObject?) {
        val prefs = activity.prefs
        val safeMode = status!!.optJSONObject("safe_mode")
        if (safeMode != null) {
            val current = safeMode.optInt("current", 0)
            val layout = prefs.getInt("safe_layout", 0)
            // Safe mode is entered when the server's seq is above the stored safe_seq, e.g. 3
            // against 2, or when both current and the stored layout are non-zero and differ;
            // entering returns before any leave check.
            if (safeMode.optInt("seq", 0) > prefs.getInt("safe_seq", 0) ||
                current != 0 && layout != 0 && current != layout
            ) {
                activity.enterSafeMode("server")
                return
            }
        }
        val again = status.optJSONObject("safe_mode")
        // Leaving needs "active" to be explicitly false, because a missing key defaults to true
        // and keeps the current state.
        if (again != null && !again.optBoolean("active", true)) {
            activity.leaveSafeMode()
        }
    }
}
