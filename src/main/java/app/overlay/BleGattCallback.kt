/*
 * Runs the GATT server side of a Bluetooth setup service. Reads build their answers on demand: a
 * JSON status of the screen, a JSON list of nearby Wi-Fi networks, the shared status string, or a
 * one-time sealed secret. Writes are passed to handleWrite on mainHandler. Prepared writes collect
 * in the shared sessions map until onExecuteWrite delivers or drops them. Long reads are answered
 * in offset slices of one value cached per device and characteristic. The descriptor callbacks
 * keep the shared subscribers set, and a disconnect removes the device from it and from the read
 * cache.
 */
package app.overlay

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.net.wifi.WifiManager
import app.overlay.BleProtocol.descriptorUuid
import app.overlay.BleProtocol.infoUuid
import app.overlay.BleProtocol.notifyUuid
import app.overlay.BleProtocol.serviceUuid
import app.overlay.BleProtocol.statusUuid
import app.overlay.BleProtocol.toJsonArray
import app.overlay.BleProtocol.writeUuid
import app.overlay.BleSetup.appContext
import app.overlay.BleSetup.canJoinWifi
import app.overlay.BleSetup.gattServer
import app.overlay.BleSetup.handleWrite
import app.overlay.BleSetup.hasInternet
import app.overlay.BleSetup.joining
import app.overlay.BleSetup.localIpAddress
import app.overlay.BleSetup.logger
import app.overlay.BleSetup.mainHandler
import app.overlay.BleSetup.pairing
import app.overlay.BleSetup.screenId
import app.overlay.BleSetup.sessions
import app.overlay.BleSetup.setupOpen
import app.overlay.BleSetup.statusJson
import app.overlay.BleSetup.subscribers
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Answers GATT requests using the server, pairing and subscriber state held in BleSetup, plus its
 * own per-device read cache.
 */
class BleGattCallback : BluetoothGattServerCallback() {

    // value built at offset 0, reused for the follow-up offset reads of the same device
    private val readCache = HashMap<Pair<String, UUID>, ByteArray>()

    // prepared writes accumulate per characteristic until executed
    @SuppressLint("MissingPermission")
    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice, requestId: Int,
        ch: BluetoothGattCharacteristic, preparedWrite: Boolean,
        responseNeeded: Boolean, offset: Int, value: ByteArray?
    ) {
        val bytes = value ?: ByteArray(0)
        if (preparedWrite) {
            val buf = sessions.getOrPut(ch.instanceId) { ByteArrayOutputStream() }
            // A chunk is appended only if it starts exactly where the buffer ends and the total
            // stays within 1024 bytes. For example, a 20-byte buffer takes an 18-byte chunk at
            // offset 20 and grows to 38. A chunk at offset 0 is not appended, but it is still
            // acknowledged.
            if (buf.size() == offset && buf.size() + bytes.size <= 1024) {
                buf.write(bytes)
            }
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, bytes)
            }
            return
        }
        if (responseNeeded) {
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
        // The response goes out first, and handleWrite then runs on mainHandler's thread rather
        // than inside this callback.
        mainHandler.post { handleWrite(ch.uuid, bytes) }
    }

    @SuppressLint("MissingPermission")
    override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        // The map is copied and cleared before checking execute, so a cancelled sequence also
        // leaves no stale chunks. Buffered ids with no matching characteristic in the service are
        // skipped.
        val acc = HashMap(sessions)
        sessions.clear()
        if (!execute) return
        val svc = gattServer?.getService(serviceUuid) ?: return
        for ((instanceId, buf) in acc) {
            val ch = svc.characteristics.firstOrNull { it.instanceId == instanceId } ?: continue
            val value = buf.toByteArray()
            mainHandler.post { handleWrite(ch.uuid, value) }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicReadRequest(
        device: BluetoothDevice, requestId: Int, offset: Int, ch: BluetoothGattCharacteristic
    ) {
        // Only continuation reads (offset > 0) use the cache. An offset-0 read always rebuilds the
        // value, so each read sequence starts from current data and its later chunks come from the
        // same bytes.
        val cached = if (offset > 0) readCache[device.address to ch.uuid] else null
        val value = cached ?: when (ch.uuid) {
            writeUuid -> run {
                val ctx = appContext!!
                val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // The SSID arrives in quotes, so they are trimmed. The placeholder "<unknown
                // ssid>" and any exception both give null.
                val ssid = runCatching { wifi.connectionInfo?.ssid }.getOrNull()
                    ?.trim('"')?.takeIf { it != "<unknown ssid>" }
                toJsonArray(
                    "id" to screenId, "app" to "2.0.9",
                    "state" to when {
                        joining -> "joining"
                        hasInternet() -> "online"
                        else -> "offline"
                    },
                    "ssid" to ssid, "ip" to localIpAddress(),
                    "owner" to canJoinWifi(ctx),
                    "paired" to (pairing?.knownKeys?.size ?: 0),
                    "window" to setupOpen
                ).toByteArray()
            }
            notifyUuid -> run {
                val wifi = appContext!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val raw = runCatching {
                    wifi.scanResults.map { result ->
                        val caps = result.capabilities ?: ""
                        // The first matching substring wins, in the order WPA3/SAE, WPA2, WPA,
                        // WEP. For example, capabilities "[WPA2-PSK][WPA3-SAE]" give WPA3.
                        val sec = when {
                            caps.contains("WPA3") || caps.contains("SAE") -> "WPA3"
                            caps.contains("WPA2") -> "WPA2"
                            caps.contains("WPA") -> "WPA"
                            caps.contains("WEP") -> "WEP"
                            else -> "open"
                        }
                        WifiEntry(result.SSID ?: "", result.level, sec)
                    }
                }.getOrElse {
                    logger("ble: scan list: $it"); emptyList()
                }
                // A fresh scan is requested after the current results are read, so a later read
                // may see newer results. Any failure is ignored.
                runCatching {
                    wifi.startScan()
                }
                // Blank SSIDs are dropped and each SSID keeps only its strongest entry. For
                // example, -70 and -55 for the same name keep -55.
                val nets = raw
                    .filter { it.ssid.isNotBlank() }
                    .groupBy { it.ssid }
                    .map { (_, v) -> v.maxBy { e -> e.rssi } }
                    // strongest networks first, as many as fit in 512 characters
                    .sortedBy { e -> -e.rssi }
                    .let { sorted ->
                        val builder = StringBuilder("[")
                        for (e in sorted) {
                            val j = toJsonArray(
                                "ssid" to e.ssid, "rssi" to e.rssi, "sec" to e.sec
                            )
                            // The 2 reserves room for a comma and the closing bracket. The loop
                            // stops at the first entry that does not fit, even if a later, shorter
                            // one would. For example, a builder of 480 plus an entry of 31 gives
                            // 513, so it stops.
                            if (j.length + builder.length + 2 > 512) break
                            if (builder.length > 1) builder.append(',')
                            builder.append(j)
                        }
                        builder.append(']').toString()
                    }.toByteArray()
                nets
            }
            statusUuid -> statusJson.toByteArray()
            // With no pairing the value is null and the read is refused. The salt is cleared on
            // both non-empty paths, so only the first read within 60,000 ms of issuedAt gets it,
            // and every later read gets an empty array.
            infoUuid -> pairing?.let { p ->
                // the secret is handed out once, sealed with the pending key,
                // and only within a minute of being issued
                val secret = p.salt
                if (secret == null) {
                    ByteArray(0)
                } else if ((p.clock() as Number).toLong() - p.issuedAt <= 60_000L) {
                    p.salt = null
                    val plain = toJsonArray(
                        "secret" to Base64.getEncoder().encodeToString(secret)
                    ).toByteArray()
                    // The reply is the 12 random nonce bytes followed by the AES-GCM output, which
                    // carries a 128-bit tag at its end. The reader splits off the first 12 bytes
                    // as the nonce.
                    val nonce = ByteArray(12).also { p.random.nextBytes(it) }
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(p.pendingKey, "AES"),
                        GCMParameterSpec(128, nonce))
                    val sealed = cipher.doFinal(plain)
                    nonce + sealed
                } else {
                    p.salt = null
                    ByteArray(0)
                }
            }
            else -> null
        }
        // Characteristics not listed above fall through to null and are refused.
        if (value == null) {
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, 0, null)
            return
        }
        // The cache is stored only on offset 0, which is what later offset reads in the sequence
        // reuse.
        if (offset == 0) readCache[device.address to ch.uuid] = value
        // a read past the end gets an empty slice
        val slice = if (offset <= value.size) value.copyOfRange(offset, value.size) else ByteArray(0)
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice)
    }

    @SuppressLint("MissingPermission")
    override fun onDescriptorReadRequest(
        device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor
    ) {
        // Every descriptor read reports whether this device is in subscribers, whatever the
        // descriptor, and returns the whole value at offset 0.
        gattServer?.sendResponse(
            device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
            if (device in subscribers) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        )
    }

    @SuppressLint("MissingPermission")
    override fun onDescriptorWriteRequest(
        device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?
    ) {
        // Any non-zero first byte counts as enabling, and a null or empty value disables. Writes
        // to other descriptors change nothing but are still acknowledged.
        if (descriptor.uuid == descriptorUuid) {
            // enable or disable notification
            if (value != null && value.isNotEmpty() && value[0] != 0.toByte()) {
                subscribers.add(device)
            } else subscribers.remove(device)
        }
        if (responseNeeded) {
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        // Any state other than connected is handled as the phone leaving.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            logger("ble: phone connected ${device.address}")
            // start a Wi-Fi scan as soon as a phone connects
            runCatching {
                val wifi = appContext!!.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifi.startScan()
            }
        } else {
            subscribers.remove(device)
            // This removes every cached read value for the departing device, so the cache does not
            // keep entries for phones that have gone.
            readCache.keys.removeAll { it.first == device.address }
            logger("ble: phone left ${device.address}")
        }
    }
}
