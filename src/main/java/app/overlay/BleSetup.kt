/*
 * Runs a BLE GATT peripheral through which a phone pairs with this screen, sends Wi-Fi credentials
 * and sends remote-control keys. initialize runs once: it derives a screen id, loads the stored
 * pairing keys into a PairingSession and starts a once-a-second loop on the main looper. That
 * loop, updateAdvertising, decides whether the setup window is open, opens the GATT server the
 * first time it is needed, and starts, restarts or stops advertising. handleWrite checks each
 * write with the PairingSession, then joins Wi-Fi on a worker thread, dispatches a key, or records
 * a pairing. Join, pairing and refusal outcomes are sent through publishStatus, which caches a
 * JSON status and notifies subscribed devices.
 */
package app.overlay

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import no.noviera.player.NovieraDeviceAdmin
import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

/**
 * BLE setup responder: advertises the screen, serves the GATT service and
 * handles join, remote-control and pairing writes from phones.
 *
 * While the setup window is open it advertises at low latency with the
 * current pairing code; otherwise it advertises at low power only while
 * phones are paired.
 */
internal object BleSetup {
    /**
     * Two minutes, so setupWindowEnd is startedAt + 120000.
     */
    private const val SETUP_WINDOW_MS = 120_000L

    /**
     * Log sink that does nothing until initialize replaces it with the caller's callback.
     */
    @JvmField
    var logger: (String) -> Unit = {}

    // Re-checks the advertising state once a second.
    private val refreshTask = object : Runnable {
        override fun run() {
            updateAdvertising()
            // Reposting itself keeps the loop running; the first post happens at the end of
            // initialize.
            mainHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Stays null until initialize reaches the adapter check. It becomes false if the adapter is
     * missing, off or has no LE advertiser, and true otherwise.
     */
    var adapterReady: Boolean? = null
    /**
     * Last window state applied by updateAdvertising. Comparing against it means pairing.open and
     * the log line change only on a transition.
     */
    @JvmField
    var setupOpen = false

    /**
     * Set as soon as startAdvertising is called, before success is reported. stopAdvertising and
     * onStartFailure clear it, so the next tick tries again.
     */
    @JvmField
    var advertising = false
    /**
     * Mode of the running advertisement; if the wanted mode differs, advertising is stopped and
     * restarted.
     */
    private var advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
    /**
     * Fingerprint built in initialize. It is sent as scan-response service data, and it scopes
     * which stored pairing keys are loaded.
     */
    var screenId = ""
    /**
     * Created in initialize; while it is null, handleWrite drops every write.
     */
    @JvmField
    var pairing: PairingSession? = null
    @JvmField
    var startedAt = 0L
    @JvmField
    var setupWindowEnd = 0L
    /**
     * True while a join thread runs. It refuses a second join, keeps the setup window open and
     * holds back code regeneration.
     */
    @JvmField
    var joining = false
    /**
     * Uptime of the last confirmed Wi-Fi join and the end of its 10 min hold (TaskRunner2 kind 0).
     */
    @JvmField
    var joinedAt = 0L
    @JvmField
    var holdUntil = 0L
    /**
     * Uptime at which a check first found no internet, or 0 while online.
     */
    var idleSince = 0L
    var gattServer: BluetoothGattServer? = null
    /**
     * Latest status document, replaced by every publishStatus call; it starts as state idle.
     */
    var statusJson = BleProtocol.toJsonArray("state" to "idle")
    /**
     * Holds state or state:detail of the last ok or failed status, with its wall-clock time; it
     * stays empty and 0 until one is published.
     */
    var statusText = ""
    var statusTime = 0L
    var networkId = -1
    val sessions = HashMap<Int, java.io.ByteArrayOutputStream>()
    /**
     * Weak reference, so a held activity can still be collected; remote keys go to whatever
     * activity it still holds.
     */
    var foregroundActivity: WeakReference<Activity>? = null
    @Volatile
    var screenInFront = false
    var appContext: Context? = null
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Synchronized, and guarded by appContext, so only the first call has any effect; later calls
     * return at once and keep the first logger.
     */
    @Synchronized
    fun initialize(context: Context, macFallback: String, log: (String) -> Unit) {
        if (appContext != null) return
        // Only the application context is kept, never the caller's activity.
        val context = context.applicationContext
        appContext = context
        logger = log
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        // Prefer a hash of android_id; fall back to the given id, then the
        // adapter address. One android_id value shared by many devices is ignored.
        val screenIdSource = runCatching {
            // Any exception from the settings read or the hashing becomes an empty string through
            // getOrDefault. That falls back to macFallback, then to the adapter address, then to
            // the literal none.
            val androidId = Settings.Secure.getString(
                appContext!!.contentResolver,
                Settings.Secure.ANDROID_ID,
            ).orEmpty()
            if (androidId.isEmpty() || androidId == "9774d56d682e549c") {
                ""
            } else {
                // SHA-256 of a fixed prefix plus android_id gives 32 bytes, written as 64
                // lowercase hex characters.
                MessageDigest.getInstance("SHA-256")
                    .digest("acme-screen:${androidId}".toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
            }
        }.getOrDefault("")
            .ifEmpty { macFallback.ifEmpty { adapter?.address ?: "none" } }
        screenId = BleProtocol.fingerprint(screenIdSource)
        // Keys are loaded only if they were saved under this same screenId, so a changed id starts
        // with no paired phones.
        pairing = PairingSession(screenId, loadPairedKeys(appContext!!, screenId))
        // Uptime rather than wall-clock time, so a clock change does not move the setup window.
        startedAt = SystemClock.uptimeMillis()
        // The setup window stays open for a while after start.
        setupWindowEnd = startedAt + SETUP_WINDOW_MS
        // This return comes before refreshTask is posted, so with no usable adapter no advertising
        // loop ever runs.
        if (adapter == null || !adapter.isEnabled) {
            logger("ble: no Bluetooth adapter or it is off; setup stays off")
            adapterReady = false
            return
        }
        advertiser = adapter.bluetoothLeAdvertiser
        adapterReady = advertiser != null
        logger(
            "ble: adapter ${adapter.name} le-advertiser=${advertiser != null} " +
                "multi=${adapter.isMultipleAdvertisementSupported} " +
                "owner=${PlayerUtil.isDeviceOwner(appContext!!)} screen=$screenId",
        )
        // Same as above: without an LE advertiser the loop is never started.
        if (advertiser == null) return
        // As device owner, grant location access and turn location on by policy.
        if (PlayerUtil.isDeviceOwner(appContext!!)) {
            runCatching {
                val dpm = appContext!!.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                if (dpm.isDeviceOwnerApp(appContext!!.packageName)) {
                    // Without location access the Wi-Fi scan list may be empty.
                    dpm.setPermissionGrantState(
                        ComponentName(appContext!!, NovieraDeviceAdmin::class.java),
                        appContext!!.packageName,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                    )
                }
            }
            // True only when setSecureSetting returned as device owner; a non-owner result or an
            // exception gives false and the log below.
            val locationModeSet = runCatching {
                val dpm = appContext!!.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                if (dpm.isDeviceOwnerApp(appContext!!.packageName)) {
                    dpm.setSecureSetting(
                        ComponentName(appContext!!, NovieraDeviceAdmin::class.java),
                        Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
                            .toString(),
                    )
                    true
                } else {
                    false
                }
            }.getOrDefault(false)
            if (!locationModeSet) {
                logger("ble: location mode could not be set by policy (scan list may be empty)")
            }
        }
        (appContext as? Application)?.registerActivityLifecycleCallbacks(ActivityTracker())
        // The first advertising check runs on the main looper, not inside this call.
        mainHandler.post(refreshTask)
    }

    // Handles a sealed write to the join, remote-control or pairing characteristic.
    // PayloadDecoder kinds: 0 join, 1 pairing, 2 remote control.
    fun handleWrite(characteristic: UUID, value: ByteArray) {
        // Writes that arrive before initialize are dropped without a status.
        val manager = pairing ?: return
        // Writes to any other characteristic are ignored.
        when (characteristic) {
            BleProtocol.writeUuid -> {
                // The when below handles only ContentHolder, which carries the decoded
                // credentials, and OccurrenceRef, which names a refusal; any other result is
                // ignored.
                val attempt = manager.verify(value, PayloadDecoder(manager, 0))
                when {
                    attempt is ContentHolder -> {
                        // The first element is used as the SSID in every status for this join.
                        val credentials = attempt.content
                        if (joining) {
                            // One join at a time.
                            publishStatus("failed", "busy")
                            return
                        }
                        val context = appContext
                        if (context == null) return
                        // canJoinWifi decides the case: with neither device-owner nor system-app
                        // rights, failed/no_wifi_rights is reported and no join is tried.
                        val userManaged = !canJoinWifi(context)
                        if (userManaged) {
                            // Without device owner or system rights the network cannot be added.
                            publishStatus("failed", "no_wifi_rights", credentials.first)
                            logger("ble: neither device owner nor system app, cannot join")
                            return
                        }
                        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        // Set before the thread starts, so a write that arrives meanwhile gets
                        // failed/busy.
                        joining = true
                        publishStatus("joining", null, credentials.first)
                        logger("ble: joining ${credentials.first}")

                        // WifiJoin.join runs on its own thread, so the status updates and the
                        // reset of joining happen off the caller's thread.
                        Thread {
                            val outcome = WifiJoin.join(wifi, credentials)
                            joining = false
                            val code = outcome.second
                            // A null first element means no connection. An ERR_AUTH code publishes
                            // need_code/auth; any other code publishes failed with the third
                            // element as the reason.
                            if (outcome.first == null) {
                                if (code == BleProtocol.ERR_AUTH) {
                                    publishStatus("need_code", "auth", credentials.first)
                                } else {
                                    publishStatus("failed", outcome.third)
                                }
                            } else {
                                publishStatus("ok", null, credentials.first)
                            }
                            // The third element is appended to the log only when no code came
                            // back.
                            logger("ble: join result: $code${if (code == null) " ${outcome.third}" else ""}")
                        }.start()
                    }
                    attempt is OccurrenceRef -> {
                        logger("ble: config refused: ${attempt.occurrence}")
                        publishStatus("refused", attempt.occurrence)
                    }
                }
            }

            BleProtocol.controlUuid -> {
                val attempt = manager.verify(value, PayloadDecoder(manager, 2))
                when {
                    attempt is TextValue -> {
                        val key = attempt.text
                        // home relaunches this app instead of sending a key event.
                        if (key == "home") {
                            // Bring this app to the front, unless it already is.
                            val context = appContext ?: return
                            if (screenInFront) {
                                logger("ble: remote home (already in front)")
                                return
                            }
                            val intent = context.packageManager
                                .getLaunchIntentForPackage(context.packageName)
                            if (intent == null) {
                                logger("ble: remote home, no launch intent")
                                return
                            }
                            // NEW_TASK is needed when starting from the application context.
                            intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
                            )
                            // If startActivity throws, only a log line records it; no status is
                            // published.
                            runCatching { context.startActivity(intent) }
                                .onSuccess { logger("ble: remote home") }
                                .onFailure { logger("ble: remote home failed: ${it.message}") }
                            return
                        }
                        // Names not listed return silently. A digit maps by offset: "7" gives
                        // KEYCODE_0 + ('7' - '0'), which is KEYCODE_0 + 7.
                        val keyCode = when (key) {
                            "up" -> KeyEvent.KEYCODE_DPAD_UP
                            "down" -> KeyEvent.KEYCODE_DPAD_DOWN
                            "left" -> KeyEvent.KEYCODE_DPAD_LEFT
                            "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
                            "ok" -> KeyEvent.KEYCODE_DPAD_CENTER
                            "back" -> KeyEvent.KEYCODE_BACK
                            "menu" -> KeyEvent.KEYCODE_MENU
                            "del" -> KeyEvent.KEYCODE_DEL
                            // KEYCODE_0..KEYCODE_9 are contiguous.
                            else -> if (key in "0".."9") KeyEvent.KEYCODE_0 + (key[0] - '0') else return
                        }
                        // Hand the key to the activity in front as a down/up pair.
                        val activity = foregroundActivity?.get()
                        if (activity == null) {
                            logger("ble: remote $key, no screen in front")
                            return
                        }
                        // Both events use the same down and event time.
                        val eventTime = SystemClock.uptimeMillis()
                        // Activity.dispatchKeyEvent delivers into that activity's own window, so
                        // the key never reaches other apps.
                        activity.dispatchKeyEvent(
                            KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0),
                        )
                        activity.dispatchKeyEvent(
                            KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0),
                        )
                        logger("ble: remote $key")
                    }

                    attempt is OccurrenceRef -> {
                        logger("ble: remote refused: ${attempt.occurrence}")
                        publishStatus("refused", attempt.occurrence)
                    }
                }
            }

            BleProtocol.infoUuid -> {
                // PayloadDecoder kind 1 is used for pairing; EmptyNode means the phone's key was
                // accepted.
                val attempt = manager.verify(value, PayloadDecoder(manager, 1))

                when {
                    attempt is EmptyNode -> {
                        logger("ble: phone paired (${manager.knownKeys.size} paired)")
                        publishStatus("paired")
                    }

                    attempt is OccurrenceRef -> {
                        logger("ble: pair refused: ${attempt.occurrence}")
                        publishStatus("refused", attempt.occurrence)
                    }
                }
            }
        }
    }

    // Advertising controller:
    // - window open: advertise at low latency with the current pairing code
    // - window closed with a paired phone: advertise at low power
    // - window closed, no paired phone: stop advertising
    private fun updateAdvertising() {
        val now = SystemClock.uptimeMillis()
        // Without internet for over a minute, the setup window opens again.
        if (hasInternet()) idleSince = 0L else if (idleSince == 0L) idleSince = now
        // Example: offline since uptime 100000, a check at 161000 gives 61000 > 60000, so the
        // window reopens and stays open until internet returns.
        val idleOpen = idleSince != 0L && now - idleSince > 60000L
        val shouldBeOpen =
            joining || now < setupWindowEnd || idleOpen
        if (shouldBeOpen != setupOpen) {
            setupOpen = shouldBeOpen
            // The session's open flag follows the window, changed only on transitions.
            pairing?.open = shouldBeOpen
            logger("ble: setup window ${if (shouldBeOpen) "open" else "closed"}")
        }
        val shouldAdvertise =
            shouldBeOpen || (pairing?.knownKeys?.size ?: 0) > 0
        val wantedMode = if (shouldBeOpen) {
            AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
        } else {
            AdvertiseSettings.ADVERTISE_MODE_LOW_POWER
        }
        // Starts when advertising should run but is off, or is running in the wrong mode. For
        // example, the window closing switches low latency to low power by a stop followed by a
        // start.
        if (shouldAdvertise && (!advertising || wantedMode != advertiseMode)) {
            // Restart only on a real mode change.
            if (advertising) stopAdvertising("mode change")
            // A missing context or advertiser returns after any stop above and leaves advertising
            // off until a later tick.
            val context = appContext ?: return
            val adapter = advertiser ?: return
            advertiseMode = wantedMode
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // The GATT server is opened once and reused across mode changes. If opening fails, the
            // method returns and the next tick tries again.
            if (gattServer == null) {
                val server = manager.openGattServer(context, gattCallback)
                if (server == null) {
                    logger("ble: gatt server could not be opened")
                    return
                }
                val service = BluetoothGattService(
                    BleProtocol.serviceUuid,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY,
                )
                // Six characteristics are built: notifyUuid and readUuid are read-only, writeUuid
                // and controlUuid take join and key writes, statusUuid is readable and notifying
                // with a read/write descriptor, and infoUuid is read/write for pairing.
                addCharacteristic(
                    service, BleProtocol.notifyUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ,
                )

                addCharacteristic(
                    service, BleProtocol.readUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ,
                )

                addCharacteristic(
                    service, BleProtocol.writeUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE,
                )

                addCharacteristic(
                    service, BleProtocol.statusUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ or
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ,
                ).addDescriptor(BluetoothGattDescriptor(
                    BleProtocol.descriptorUuid,
                    BluetoothGattDescriptor.PERMISSION_READ or
                        BluetoothGattDescriptor.PERMISSION_WRITE,
                ))

                addCharacteristic(
                    service, BleProtocol.controlUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE,
                )

                addCharacteristic(
                    service, BleProtocol.infoUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE or
                        BluetoothGattCharacteristic.PERMISSION_READ,
                )
                server.addService(service)
                gattServer = server
            }
            val pairing = pairing ?: return
            // An expired code is replaced before advertising starts, so the first advertisement
            // carries a valid one.
            if (pairing.needsNewCode()) pairing.regenerateCode()
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(wantedMode)
                .setConnectable(true)
                .setTimeout(0) // no timeout
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build()

            // The service UUID goes into the advertisement, the screen id
            // into the scan response as service data.
            val dataPacket = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(BleProtocol.serviceUuid))
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build()

            // The ASCII bytes of screenId are sent as service data under the service UUID, so a
            // scanner can tell screens apart before connecting.
            val responsePacket = AdvertiseData.Builder()
                .addServiceData(
                    ParcelUuid(BleProtocol.serviceUuid),
                    screenId.toByteArray(Charsets.US_ASCII),
                )
                .build()

            // The result arrives through advertiseCallback; a failure there clears advertising so
            // the next tick retries.
            adapter.startAdvertising(settings, dataPacket, responsePacket, advertiseCallback)
            advertising = true
            // A Wi-Fi scan is also requested here; any exception from it is ignored.
            runCatching {
                (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).startScan()
            }
            logger(
                "ble: advertising (" +
                    (if (wantedMode == AdvertiseSettings.ADVERTISE_MODE_LOW_POWER) {
                        "low power, paired phones"
                    } else {
                        "window open, code ${pairing.pairingCode}"
                    }) + ")",
            )
        } else if (!shouldAdvertise && advertising) {
            stopAdvertising("window closed, no paired phone")
        }
        // An expired code is replaced while advertising continues.
        if (shouldBeOpen && advertising && pairing?.needsNewCode() == true && !joining) {
            pairing?.regenerateCode()
            logger("ble: new code (the old one expired)")
        }
    }

    /**
     * Returns the characteristic so a descriptor can be chained on, as done for the status
     * characteristic.
     */
    private fun addCharacteristic(
        service: BluetoothGattService,
        uuid: UUID,
        properties: Int,
        permissions: Int,
    ): BluetoothGattCharacteristic {
        val characteristic = BluetoothGattCharacteristic(uuid, properties, permissions)
        service.addCharacteristic(characteristic)
        return characteristic
    }

    /**
     * advertising is cleared even if stopAdvertising throws.
     */
    private fun stopAdvertising(reason: String) {
        runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        advertising = false
        logger("ble: advertising stopped ($reason)")
    }

    private var advertiser: BluetoothLeAdvertiser? = null

    /**
     * One instance serves both start and stop, because stopAdvertising identifies the
     * advertisement by its callback.
     */
    private val advertiseCallback: AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            logger("ble: advertise started")
        }

        override fun onStartFailure(errorCode: Int) {
            advertising = false
            logger("ble: advertise failed code=$errorCode")
        }
    }

    private val gattCallback = BleGattCallback()

    /**
     * Devices that publishStatus notifies; it loops over a copy so a change to the set during the
     * loop does not disturb it.
     */
    val subscribers = HashSet<BluetoothDevice>()

    // A device owner or a system app may add Wi-Fi networks.
    fun canJoinWifi(c: Context): Boolean {
        if (PlayerUtil.isDeviceOwner(c)) return true
        // Checks the system-app flag; an exception counts as no rights.
        return runCatching {
            (c.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        }.getOrDefault(false)
    }

    // Keys of paired phones, stored as 64-char hex strings; they only count
    // for the screen id they were stored with.
    fun loadPairedKeys(context: Context, screen: String): List<ByteArray> {
        val prefs = context.getSharedPreferences("noviera", Context.MODE_PRIVATE)
        // A missing or different stored screen id returns an empty list.
        if (prefs.getString("ble_pairs_screen", "") != screen) return emptyList()
        // Each 64-character entry becomes 32 bytes, with byte i taken from characters 2i and 2i+1.
        // Entries of any other length are dropped, including the empty string that split gives for
        // an empty preference. A non-hex character makes toInt(16) throw out of this method.
        return prefs.getString("ble_pairs", "").orEmpty()
            .split(',')
            .filter { it.length == 64 }
            .map { hex ->
                ByteArray(32) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
            }
    }

    /**
     * Always caches the new document. It then pushes the document only if the GATT server and its
     * status characteristic exist; otherwise it returns after caching.
     */
    fun publishStatus(state: String, detail: String? = null, ssid: String? = null) {
        val document = BleProtocol.toJsonArray(
            "state" to state, "reason" to detail, "ssid" to ssid,
            "ip" to localIpAddress(), "at" to System.currentTimeMillis(),
        )
        statusJson = document
        // For example, ("failed", "busy") gives "failed:busy" and ("ok", null, ssid) gives "ok";
        // the ssid is never part of statusText.
        if (state == "ok" || state == "failed") {
            // Only final outcomes are kept, with their time.
            statusText = state + if (detail == null) "" else ":$detail"
            statusTime = System.currentTimeMillis()
        }
        val server = gattServer ?: return
        val characteristic = server.getService(BleProtocol.serviceUuid)
            ?.getCharacteristic(BleProtocol.statusUuid) ?: return
        // The value is set before notifying, so each notification carries the new bytes.
        characteristic.value = document.toByteArray(Charsets.UTF_8)
        subscribers.toList().forEach { device ->
            runCatching { server.notifyCharacteristicChanged(device, characteristic, false) }
        }
    }

    // Without a connectivity service the screen counts as online.
    fun hasInternet(): Boolean {
        val manager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return true
        // No active network, or no capabilities for it, counts as offline.
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // Checks only the declared internet capability, not whether the connection is validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // The IPv4 address of the active network, null while offline.
    fun localIpAddress(): String? {
        val manager = appContext?.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return null
        val network = manager.activeNetwork ?: return null
        // Takes the first IPv4 address among the link addresses, so a network with only IPv6
        // addresses gives null.
        return manager.getLinkProperties(network)
            ?.linkAddresses?.map { it.address }
            ?.firstNotNullOfOrNull { it as? Inet4Address }?.hostAddress
    }
}
