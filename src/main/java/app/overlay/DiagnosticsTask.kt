/*
 * Runs a one-shot health check of the device and its link to the server, turning each measurement
 * into a status row and judging whether the device meets each of four requirement sets. run() goes
 * top to bottom: network type, a timed TCP connect to the server host, an optional timed download,
 * the server's diagnostics answer, then memory, processor, graphics, screen, storage and software
 * versions. The connect result gates the download, and the server JSON feeds the account rows and
 * the graphics profile used by the requirement checks. Raw values are also gathered into a JSON
 * object, which is saved under "diagnostics" after the rows and requirement results are posted to
 * owner.mainHandler.
 */
package app.overlay

import android.app.ActivityManager
import app.model.DiagResult
import app.overlay.OverlayMenu.Companion.appMenuConfig
import app.overlay.OverlayMenu.Companion.formatMessage
import app.overlay.OverlayMenu.Companion.formatOneDecimal
import app.overlay.OverlayMenu.Companion.getNeedConfig
import app.overlay.OverlayMenu.Companion.menuMessage
import app.overlay.OverlayMenu.Companion.webViewVersion
import app.overlay.OverlayMenu.Companion.wrapBidi
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.StatFs
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * requestId, startTime and forceUpload play no part in the checks; they are handed unchanged to
 * ChecksRefresher at the end of run().
 */
class DiagnosticsTask(
    private val owner: OverlayMenu,
    private val requestId: Int,
    private val startTime: Long,
    private val forceUpload: Boolean,
) : Runnable {

    override fun run() {
        val hostActivity = owner.hostActivity
        // Status of each check: 0 = ok, 1 = warning, 2 = problem
        val checks = mutableListOf<SettingOption>()
        // Holds raw values next to the display rows; keys are added only after their check
        // succeeds, so a failing network lookup leaves "network" and "validated" absent.
        val json = JSONObject()

        val connTitle     = menuMessage("h_conn", "Connection")
        val accountTitle  = menuMessage("h_acc", "Account and server")
        val tvTitle       = menuMessage("h_tv", "This TV")
        val softwareTitle = menuMessage("h_sw", "Software")

        try {
            val connectivityManager =
                hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            // The order of branches matters: a network reporting both Ethernet and Wi-Fi
            // transports is labelled as Cable.
            val type = when {
                caps == null -> menuMessage("dg_none", "None")
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> menuMessage("dg_cable", "Cable")
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                else -> menuMessage("dg_other", "Other")
            }
            // Counts as online only when the system marks the network validated, so connected but
            // unvalidated gives status 1 with "no internet seen".
            val online = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            checks.add(
                SettingOption(
                    if (caps == null) 2 else if (online) 0 else 1,
                    connTitle,
                    menuMessage("dg_network", "Network"),
                    if (caps == null) menuMessage("dg_not_connected", "Not connected") else type,
                    if (caps == null) "" else if (online) menuMessage("dg_p_online", "online") else menuMessage("dg_p_no_inet", "no internet seen"),
                )
            )
            json.put("network", type).put("validated", online)
        } catch (_: Exception) {
            // Any exception while reading connectivity becomes a warning row showing Unknown
            // instead of aborting the whole run.
            checks.add(
                SettingOption(
                    connTitle,
                    1,
                    menuMessage("dg_network", "Network"),
                    menuMessage("dg_unknown", "Unknown"),
                )
            )
        }

        // baseUrl is a function, called again later to build the speed test URL.
        val baseUrl = owner.baseUrlProvider
        val host = Uri.parse(baseUrl()).host ?: ""
        val connectMillis = try {
            val t0 = System.currentTimeMillis()
            // Times only the TCP connect to port 443 with a 5 s timeout, and use closes the socket
            // either way; any failure yields -1.
            Socket().use { it.connect(InetSocketAddress(host, 443), 5_000) }
            System.currentTimeMillis() - t0
        } catch (_: Exception) {
            -1L
        }
        // Under 300 ms is ok, so 120 ms gives 0 and 450 ms gives 1, while -1 marks the server
        // unreachable with status 2.
        checks.add(
            SettingOption(
                connTitle,
                if (connectMillis < 0) 2 else if (connectMillis < 300) 0 else 1,
                menuMessage("dg_internet", "Internet"),
                if (connectMillis < 0) menuMessage("dg_not_reached", "Server not reached") else formatMessage("dg_u_ms", "%s ms", connectMillis),
            )
        )
        json.put("connect_ms", connectMillis)

        val token = owner.tokenProvider()
        var mbps = -1.0
        var mbpsNote = ""
        // The download runs only with a token and a reachable host; otherwise mbps stays -1 and
        // the row reads Not measured.
        if (token != null && connectMillis >= 0) {
            try {
                // The download size comes from config, defaulting to 1024 kB and clamped to 64
                // through 8192, so 20000 becomes 8192.
                val kb = appMenuConfig().optInt("speed_kb", 1024).coerceIn(64, 8192)
                // t0 also fills the _ query value, giving each request a distinct URL, and timing
                // starts before connecting, so connect time counts against the speed.
                val t0 = System.currentTimeMillis()
                val conn = URL("${baseUrl()}/player/speedtest.php?kb=$kb&_=$t0")
                    .openConnection() as HttpURLConnection
                conn.setRequestProperty("X-Noviera-Token", token)
                conn.connectTimeout = 6_000
                conn.readTimeout = 15_000
                conn.useCaches = false
                // Reading responseCode sends the request; a non-200 answer keeps mbps at -1 and
                // only sets the note.
                val code = conn.responseCode
                if (code == 200) {
                    var total = 0L
                    val buf = ByteArray(16 * 1024)
                    conn.inputStream.use { stream ->
                        while (true) {
                            val read = stream.read(buf)
                            if (read < 0) break
                            total += read
                        }
                    }
                    // Elapsed time is floored at 1 ms so the division below cannot be by zero.
                    val ms = max(1L, System.currentTimeMillis() - t0)
                    // Bits per millisecond divided by 1000 gives Mbit/s: 1,048,576 bytes in 2000
                    // ms is 8,388,608 / 2000 / 1000, about 4.2 Mbit/s.
                    if (total > 0) mbps = total * 8.0 / ms / 1000.0
                } else {
                    mbpsNote = if (code == 403) menuMessage("dg_speed_off", "Speed check is off") else "HTTP $code"
                }
                conn.disconnect()
            } catch (_: Exception) {
                // Any exception during the download leaves mbps at -1 and shows Failed.
                mbpsNote = menuMessage("dg_failed", "Failed")
            }
        }
        val speedNeed = getNeedConfig("basic").optInt("mbps", 3)
        // Not measured is a warning, below the basic need a problem: with the default need of 3,
        // 2.4 Mbit/s gives 2 and 3.0 gives 0.
        checks.add(
            SettingOption(
                if (mbps < 0) 1 else if (mbps >= speedNeed) 0 else 2,
                connTitle,
                menuMessage("dg_speed", "Download speed"),
                if (mbps < 0) mbpsNote.ifEmpty { menuMessage("dg_not_measured", "Not measured") } else formatMessage("dg_u_mbps", "%s Mbit/s", formatOneDecimal(mbps)),
                "",
            )
        )
        json.put("mbps", mbps)

        // The pair gives the server response time and its JSON; a null JSON is treated below as no
        // answer.
        val diag = owner.fetchDiagnostics()
        val serverMillis = diag.first
        val serverJson = diag.second
        // _code is the HTTP status of the diagnostics call, 0 when no JSON came back.
        val linked = serverJson?.optInt("_code", 0) ?: 0
        val device = serverJson?.optJSONObject("device")
        val account = serverJson?.optJSONObject("account")
        val deviceNo = device?.optInt("id") ?: 0
        val deviceName = (device?.optString("name") ?: "").trim()

        // Paired only with a token, code 200 and an active device; the secondary value repeats the
        // device number only when a name is shown and the number is above zero, so it never
        // duplicates the fallback text.
        checks.add(
            SettingOption(
                if (token == null || linked != 200 || device == null || !device.optBoolean("active")) 2 else 0,
                accountTitle,
                menuMessage("dg_paired", "Screen paired"),
                when {
                    token == null -> menuMessage("dg_no_token", "No token in the app")
                    linked == 200 -> deviceName.ifEmpty { formatMessage("dg_p_number", "no. %s", deviceNo) }
                    linked == 404 -> menuMessage("dg_not_known", "Not known to the server")
                    else -> menuMessage("dg_not_checked", "Not checked")
                },
                if (linked == 200 && deviceName.isNotEmpty() && deviceNo > 0) formatMessage("dg_p_number", "no. %s", deviceNo) else "",
            )
        )
        // Shows the account name, or the word Account when the name is empty; an inactive account
        // shows its status string as the secondary value.
        checks.add(
            SettingOption(
                if (account == null || !account.optBoolean("active")) 2 else 0,
                accountTitle,
                menuMessage("dg_account", "Account"),
                if (account == null) menuMessage("dg_not_checked", "Not checked") else account.optString("name").ifEmpty { menuMessage("dg_account", "Account") },
                if (account == null) "" else if (account.optBoolean("active")) menuMessage("dg_p_active", "active") else account.optString("status"),
            )
        )
        // A server answer under 800 ms is ok and a slower one a warning; the row names the host
        // taken from the base URL.
        checks.add(
            SettingOption(
                if (serverJson == null) 2 else if (serverMillis < 800) 0 else 1,
                accountTitle,
                menuMessage("dg_server", "Server answers"),
                if (serverJson == null) menuMessage("dg_no_answer", "No answer") else host,
                if (serverJson == null) "" else formatMessage("dg_u_ms", "%s ms", serverMillis),
            )
        )
        if (serverJson != null && serverJson.has("server_time_ms")) {
            // Skew is the absolute gap between server_time_ms and _mid in seconds: 1,000,000 and
            // 997,500 give 2.5 s, status 0; 5 to 60 s is a warning, 60 s and over a problem.
            val skew = abs(serverJson.optLong("server_time_ms") - serverJson.optLong("_mid")) / 1000.0
            checks.add(
                SettingOption(
                    if (skew < 5) 0 else if (skew < 60) 1 else 2,
                    accountTitle,
                    menuMessage("dg_clock", "Clock"),
                    formatMessage("dg_clock_off", "%s s off", formatOneDecimal(skew)),
                    "",
                )
            )
            json.put("clock_skew_s", skew)
        }
        // Written even without a server answer, with diag_code then 0.
        json.put("server_ms", serverMillis).put("diag_code", linked)

        val activityManager = hostActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        val mb = 1024L * 1024
        // Integer division rounds down to whole MB.
        var totalMb = (memInfo.totalMem / mb).toInt()
        // The kernel's MemTotal can be larger than what ActivityManager reports
        try {
            val memInfoFile = File("/proc/meminfo")
            val line = memInfoFile.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.lineSequence().firstOrNull { it.startsWith("MemTotal:") }
            }
            if (line != null) {
                val digits = Regex("\\d+").find(line)?.value
                if (digits != null) {
                    val fileKb = digits.toLong()
                    // /proc/meminfo reports kB, so 2,000,000 kB becomes 1953 MB, and the larger of
                    // the two totals wins.
                    totalMb = max(totalMb, (fileKb / 1024).toInt())
                }
            }
        } catch (_: Exception) {
        }
        val freeMb = (memInfo.availMem / mb).toInt()
        // Memory is always status 0; its adequacy is judged only in the requirement checks below.
        checks.add(
            SettingOption(
                0,
                tvTitle,
                menuMessage("dg_memory", "Memory"),
                formatMessage("dg_u_gb", "%s GB", formatOneDecimal((totalMb * mb) / 1_073_741_824.0)),
                formatMessage("dg_mb_free", "%s MB free", freeMb),
            )
        )

        val cores = Runtime.getRuntime().availableProcessors()
        val cpuKhzMax = try {
            // The file holds kHz; any read or parse failure gives 0, which hides the GHz value,
            // e.g. 1,800,000 kHz shows 1.80 GHz.
            File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")
                .readText()
                .trim()
                .toLong()
        } catch (_: Exception) {
            0L
        }
        checks.add(
            SettingOption(
                0,
                tvTitle,
                menuMessage("dg_processor", "Processor"),
                formatMessage("dg_cores", "%s cores", cores),
                if (cpuKhzMax > 0) formatMessage("dg_u_ghz", "%s GHz", "%.2f".format(Locale.ROOT, cpuKhzMax / 1e6)) else "",
            )
        )
        val profile = serverJson?.optJSONObject("hardware")?.optString("profile") ?: ""
        var gpuLabel = serverJson?.optJSONObject("hardware")?.optString("gpu") ?: ""
        // Without a GPU name from the server, the value cached in PlayerUtil.lastReason is used;
        // otherwise the renderer is read once, with any Throwable giving an empty string, and
        // stored there for later runs.
        if (gpuLabel.isEmpty()) {
            gpuLabel = PlayerUtil.lastReason ?: run {
                val result = try {
                    PlayerUtil.readGpuRenderer()
                } catch (_: Throwable) {
                    ""
                }
                PlayerUtil.lastReason = result
                result
            }
        }
        serverJson?.optJSONObject("hardware")?.optString("profile_name")
        checks.add(
            SettingOption(
                0,
                tvTitle,
                menuMessage("dg_graphics", "Graphics"),
                gpuLabel.ifEmpty { menuMessage("dg_not_reported", "Not reported yet") },
                "",
            )
        )
        // Width takes the longer side and height the shorter, so rotation does not change the
        // figures or the width requirement.
        val uiWidth = max(hostActivity.window.decorView.width, hostActivity.window.decorView.height)
        var panelWidth = uiWidth
        val uiHeight = min(hostActivity.window.decorView.width, hostActivity.window.decorView.height)
        var panelHeight = uiHeight
        // The physical display mode replaces the window size when available; on failure the panel
        // size stays equal to the window size.
        try {
            @Suppress("DEPRECATION")
            val mode = hostActivity.windowManager.defaultDisplay.mode
            panelWidth = max(mode.physicalWidth, mode.physicalHeight)
            panelHeight = min(mode.physicalWidth, mode.physicalHeight)
        } catch (_: Exception) {
        }
        // The panel size is shown only when the window is narrower than the physical panel.
        checks.add(
            SettingOption(
                0,
                tvTitle,
                menuMessage("dg_picture", "Picture"),
                wrapBidi("${uiWidth}×${uiHeight}"),
                if (uiWidth < panelWidth) formatMessage("dg_p_panel", "on a %s panel", wrapBidi("${panelWidth}×${panelHeight}")) else "",
            )
        )

        var freeBytes = -1L
        try {
            // Free bytes on the filesystem of the app's files directory; on failure it stays -1
            // and shows Unknown.
            freeBytes = StatFs(hostActivity.filesDir.path).availableBytes
        } catch (_: Exception) {
        }
        checks.add(
            SettingOption(
                0,
                tvTitle,
                menuMessage("dg_storage", "Storage free"),
                if (freeBytes < 0) menuMessage("dg_unknown", "Unknown") else formatMessage("dg_u_gb", "%s GB", formatOneDecimal(freeBytes / 1_073_741_824.0)),
                "",
            )
        )

        val app = serverJson?.optJSONObject("app")
        // An update is flagged only when the server reports a latest_code above 373; with no app
        // object it stays false and the secondary value is empty.
        val update = (app?.optInt("latest_code") ?: 0) > 373
        checks.add(
            SettingOption(
                if (update) 1 else 0,
                softwareTitle,
                menuMessage("dg_app", "Brightwave app"),
                wrapBidi("2.0.9"),
                if (update) formatMessage("dg_newer", "newer %s", wrapBidi(app?.optString("latest") ?: "")) else if (app != null) menuMessage("dg_newest", "newest") else "",
            )
        )
        // Compares the major part of the release string, so "13.0" counts as 13, and a non-numeric
        // release counts as 0 and fails the default need of 9.
        checks.add(
            SettingOption(
                if ((Build.VERSION.RELEASE.substringBefore('.').toIntOrNull() ?: 0) >= getNeedConfig("basic").optInt("android", 9)) 0 else 2,
                softwareTitle,
                "Android",
                Build.VERSION.RELEASE,
                "",
            )
        )
        // The row shows only the major part of the web engine version; the JSON keeps the full
        // string.
        val webView = webViewVersion()
        checks.add(
            SettingOption(
                0,
                softwareTitle,
                menuMessage("dg_web", "Web engine"),
                webView.substringBefore('.'),
                "",
            )
        )

        json.put("ram_mb", totalMb).put("free_mb", freeMb).put("cores", cores)
            .put("cpu_khz", cpuKhzMax).put("gpu", gpuLabel)
            .put("profile", profile)
        json.put("ui", "${uiWidth}x$uiHeight").put("panel", "${panelWidth}x$panelHeight")
            .put("storage_free_mb", if (freeBytes < 0) -1 else (freeBytes / mb).toInt())
            .put("android", Build.VERSION.RELEASE).put("webview", webView)

        // Each requirement set gets a KeyedFlag that is enabled only when no reason was collected;
        // reasons name what the device lacks.
        val canRun = listOf("basic", "adv", "split", "rot").map { key ->
            val need = getNeedConfig(key)
            val reasons = mutableListOf<String>()
            if (totalMb < need.optInt("ram_mb", 1024)) {
                val gigabytes = need.optInt("ram_mb", 1024) / 1024.0
                // Whole gigabytes print without a decimal: 2048 MB gives "2", while 1536 MB gives
                // "1.5".
                val value = if (gigabytes % 1 == 0.0) gigabytes.toInt().toString() else formatOneDecimal(gigabytes)
                reasons.add(
                    formatMessage(
                        "dg_w_mem",
                        "%s GB memory",
                        value
                    )
                )
            }
            if (cores < need.optInt("cores", 2)) {
                reasons.add(
                    formatMessage(
                        "dg_w_cores",
                        "%s processor cores",
                        need.optInt("cores", 2)
                    )
                )
            }
            // A "mid" graphics need fails when the profile is unknown or "entry", with a different
            // reason for each case.
            if (need.optString("gpu", "any") == "mid" && (profile.isEmpty() || profile == "entry")) {
                reasons.add(if (profile.isEmpty()) menuMessage("dg_w_gpu_known", "a known graphics chip") else menuMessage("dg_w_gpu", "mid-range graphics"))
            }
            if (uiWidth < need.optInt("width", 1280)) {
                reasons.add(formatMessage("dg_w_width", "a %s px wide picture", need.optInt("width", 1280)))
            }
            // Speed is judged only when it was measured, and the default need of 0 means a set
            // without an mbps value never fails on speed.
            if (mbps >= 0 && mbps < need.optInt("mbps", 0)) {
                reasons.add(
                    formatMessage(
                        "dg_w_speed",
                        "%s Mbit/s",
                        need.optInt("mbps")
                    )
                )
            }
            if ((Build.VERSION.RELEASE.substringBefore('.').toIntOrNull() ?: 0) < need.optInt("android", 9)) {
                reasons.add(
                    formatMessage(
                        "dg_w_android",
                        "Android %s",
                        need.optInt("android", 9)
                    )
                )
            }
            KeyedFlag(key, reasons.isEmpty(), reasons)
        }
        json.put("can_run", JSONObject().apply { canRun.forEach { put(it.key, it.enabled) } })

        // Problem and warning totals come from the status stored in index, 2 and 1 respectively.
        val errors = checks.count { it.index == 2 }
        val warnings = checks.count { it.index == 1 }
        json.put("problems", errors).put("warnings", warnings)
        // Each row is stored compactly as group, status, label and one value, joining the
        // secondary value with " · " when present.
        json.put("lines", JSONArray(checks.map { entry ->
            val value = if (entry.secondaryValue.isEmpty()) entry.value else "${entry.value} · ${entry.secondaryValue}"
            // The Unicode directional isolate marks U+2066 and U+2069 are removed so the saved
            // text carries no invisible formatting.
            JSONObject()
                .put("g", entry.group)
                .put(
                    "s",
                    entry.index
                )
                .put("l", entry.label)
                .put("v", value.replace("\u2066", "").replace("\u2069", ""))
        }))

        val result = DiagResult(checks, canRun)
        // The rows and requirement results go to ChecksRefresher through owner.mainHandler, so the
        // display update runs on that handler's thread.
        owner.mainHandler.post(ChecksRefresher(requestId, owner, result, startTime, forceUpload))
        // The JSON is saved after the post, so saving does not delay the display update.
        owner.storage.save("diagnostics", json)
    }
}
