package app.overlay

import android.net.wifi.WifiManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The Wi-Fi join of a BLE setup write. It blocks (up to 45 s), so it runs on a worker thread.
 */
internal object WifiJoin {
    /**
     * TaskRunner kind 1 joins (ssid, password) and posts its report to the main thread: TaskRunner2
     * kind 0 on success ("ok", the 10 min hold), TaskRunner kind 2 on failure (back to the previous
     * network). The outcome is read back once that report has run: (ssid, null, ip) when joined,
     * else (null, reason, reason).
     */
    @JvmStatic
    fun join(wifi: WifiManager, credentials: Pair<String, String>): Triple<String?, String?, String?> {
        TaskRunner(wifi, credentials, 1).run()
        // The report was posted before run returned, so a marker posted now runs after it.
        val reported = CountDownLatch(1)
        BleSetup.mainHandler.post { reported.countDown() }
        reported.await(10, TimeUnit.SECONDS)
        val status = BleSetup.statusText
        if (status == "ok") return Triple(credentials.first, null, BleSetup.localIpAddress())
        val reason = status.substringAfter("failed:", "no_connection")
        return Triple(null, reason, reason)
    }
}
