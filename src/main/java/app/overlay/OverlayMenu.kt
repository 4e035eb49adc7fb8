/*
 * Builds the app's action menu and a device diagnostics overlay on top of a host activity's root
 * FrameLayout, reading menu settings, message texts and item visibility from the player's
 * "app_menu" and "menu_msgs" options. Each show or showScrim call first removes any current
 * overlay, keeps the new view in overlayView and posts a task to run 180 s later; dismiss cancels
 * that task, removes the view and bumps dismissCount. Menu items are filtered by config, granted
 * permissions and ChannelOverlay.isPinned(). Diagnostics reset the shown views on the main thread,
 * then hand the work to a DiagnosticsTask thread along with the current dismissCount.
 * fetchDiagnostics performs the HTTP request and annotates the JSON reply.
 */
package app.overlay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/** App action menu and the device diagnostics overlay. */
class OverlayMenu(
    @JvmField val hostActivity: Activity,
    private val rootLayout: FrameLayout,
    @JvmField val mainHandler: Handler,
    @JvmField val baseUrlProvider: ValueSource<String?>,
    @JvmField val tokenProvider: ValueSource<String?>,
    @JvmField val channelRouter: ChannelOverlay,
    @JvmField val storage: ValueSource<Any?>,
    @JvmField val actionHandler: Logger,
    private val onClosed: ValueSource<Any?>,
    private val suppressCheck: ValueSource<Any?>,
    @JvmField val config: Logger,
) {
    /**
     * Single-entry cache of the last reboot target and its deliverability result; a different
     * target string misses the cache and is checked again. Volatile so a value written on one
     * thread is seen by others.
     */
    @Volatile var rebootCache: Pair<String, Boolean>? = null
    @JvmField var overlayView: FrameLayout? = null
    /**
     * Incremented on every dismiss, including the one at the start of show and showScrim, so a
     * value captured earlier stops matching once the overlay has been closed or replaced.
     */
    @JvmField var dismissCount = 0
    /**
     * Posted with a 180 000 ms delay each time an overlay is shown and removed in dismiss, so at
     * most the latest overlay's timer is pending.
     */
    private val autoDismissTask = MenuActionTask(this, 1)

    @JvmField var darkTheme = true
    fun getSecondaryColor(): Int = OverlayUi.getIconColor(darkTheme)

    @JvmField var scale = 1f
    private val menuItemKeys = listOf("diag", "restart", "reboot", "sleep", "support", "adb", "about")
    fun isEnabled(): Boolean {
        // A missing "enabled" key counts as true; an explicit false disables the menu even when
        // items would be visible.
        val explicit  = if (appMenuConfig().has("enabled")) appMenuConfig().optBoolean("enabled") else null
        // Even when enabled, the menu is off if config, permissions or pinning leave no item to
        // show.
        return (explicit ?: true) && visibleItems().isNotEmpty()
    }

    @JvmField var statusText: TextView? = null
    @JvmField var noteText: TextView? = null
    @JvmField var gaugeView: ProgressRingView? = null
    @JvmField var diagnosticsCard: StatusIconView? = null
    @JvmField var contentLayout: LinearLayout? = null
    @JvmField var messageText: TextView? = null
    /**
     * White at alpha 170 of 255, about two thirds opaque.
     */
    @JvmField val textColor = Color.argb(170, 255, 255, 255)
    private var GREEN = Color.rgb(34, 197, 94)
    private var AMBER = Color.rgb(245, 179, 1)
    private var RED = Color.rgb(248, 113, 113)

    fun show(groups: List<TextPair>): GuideOverlayView {
        // Clears any previous overlay without notifying onClosed, so only one overlay is attached
        // at a time.
        dismiss(false, false)
        // Theme and scale are re-read on every show so colours and sizes follow the current
        // settings.
        darkTheme = PlayerUtil.isDarkTheme()
        scale = OverlayUi.getScale(hostActivity)
        val view = GuideOverlayView(
            hostActivity,
            darkTheme,
            PlayerConfig.parseAppearanceColor("accent", "#22C55E"),
            groups
        )
        
        val params = PlayerHelper.layoutForRotation(view, hostActivity)
        rootLayout.addView(view, params)
        overlayView = view
        
        mainHandler.postDelayed(autoDismissTask, 180_000)
        // Fade in
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(200).start()
        
        return view
    }

    fun showScrim(): FrameLayout {
        dismiss(false, false)
        val scrim = FrameLayout(hostActivity).apply {
            setBackgroundColor(Color.argb(190, 5, 9, 18))
            // A clickable scrim consumes touches, so views beneath the dimmed layer do not receive
            // them.
            isClickable = true
        }
        val overlayParams = PlayerHelper.layoutForRotation(scrim, hostActivity)
        rootLayout.addView(scrim, overlayParams)
        overlayView = scrim
        mainHandler.postDelayed(autoDismissTask, 180_000)
        return scrim
    }

    /**
     * Returns keys in the fixed order of menuItemKeys, leaving out items switched off under
     * "items" (each defaults to shown) and items whose preconditions fail.
     */
    fun visibleItems(): ArrayList<String> {
        val cfg = appMenuConfig()
        val items = cfg.optJSONObject("items") ?: JSONObject()
        return ArrayList<String>().also { out ->
            for (key in menuItemKeys) {
                if (!items.optBoolean(key, true)) continue
                // Reboot is only listed when rebootMode finds some usable method.
                if (key == "reboot" && rebootMode() == "hidden") continue
                // Support needs at least one non-blank contact; for example, a phone set and the
                // email empty keeps the item.
                if (key == "support" &&
                    cfg.optString("support_phone", "").isBlank() &&
                    cfg.optString("support_email", "").isBlank()
                ) continue
                // ADB requires both the WRITE_SECURE_SETTINGS grant and ChannelOverlay.isPinned();
                // either missing hides it.
                if (key == "adb"
                    && (hostActivity.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED
                        || !ChannelOverlay.isPinned())
                ) continue
                out.add(key)
            }
        }
    }

    /**
     * Picks the reboot path in priority order: any configured reboot_method other than "signal"
     * gives "restart", then a granted REBOOT permission gives "power", then a deliverable
     * broadcast gives "signal", otherwise "hidden". For example, with no reboot_method set, no
     * REBOOT grant and an empty signal action, the result is "signal".
     */
    fun rebootMode(): String {
        val cfg = appMenuConfig()
        val hasSysPerm = hostActivity.checkSelfPermission(Manifest.permission.REBOOT) == PackageManager.PERMISSION_GRANTED
        return when {
            // Any method other than "signal" falls back to restarting the app.
            cfg.optString("reboot_method", "signal") != "signal" -> "restart"
            hasSysPerm -> "power"
            rebootSignalFired() -> "signal"
            else -> "hidden"
        }
    }

    /** Whether the configured reboot broadcast looks deliverable from this
     *  app. Cached per target; a target already recorded as refused is not
     *  queried again. */
    private fun rebootSignalFired(): Boolean {
        val target = rebootTarget()
        rebootCache?.let { (key, result) -> if (key == target) return result }
        // The target splits at its first slash into package and action; for "pkg/a.b.ACTION" pkg
        // is "pkg" and action "a.b.ACTION", and a target with no slash gives an empty action.
        val parts = target.split("/", limit = 2)
        val pkg = parts[0]
        val action = parts.getOrElse(1) { "" }
        val result = when {
            // An empty action is reported as deliverable without any query.
            action.isEmpty() -> true
            // Already recorded as refused for this exact target.
            hostActivity.getSharedPreferences("noviera_menu", Context.MODE_PRIVATE)
                .getString("reboot_refused", "") == target -> false
            else -> try {
                val intent = Intent(action).also {
                    // A blank package, as in "/a.b.ACTION", leaves the intent unscoped so
                    // receivers in any package can match.
                    if (pkg.isNotEmpty()) it.setPackage(pkg)
                }
                // Flags 0 asks for matching receivers without extra metadata; only each receiver's
                // declared permission is examined below.
                val resolved = hostActivity.packageManager.queryBroadcastReceivers(intent, 0)
                // No receiver declared, or one whose permission is held.
                resolved.isEmpty() ||
                    resolved.any { ri ->
                        val perm = ri.activityInfo?.permission
                        perm.isNullOrEmpty() || hostActivity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
                    }
            } catch (e: Exception) {
                // A failed lookup counts as deliverable rather than hiding the item.
                true
            }
        }
        // Both outcomes are cached, so repeated visibleItems calls do not query the package
        // manager again for the same target.
        rebootCache = target to result
        return result
    }

    fun rebootLabel(): String {
        // Only the "power" mode has its own text key; signal and restart modes share the "reboot"
        // label.
        val (key, fallback) = when (rebootMode()) {
            "power"  -> "reboot_box" to "Reboot"
            else     -> "reboot" to "Reboot TV"
        }
        return menuMessage(key, fallback)
    }

    /**
     * Unknown keys fall through to the About title.
     */
    fun itemTitle(key: String): String = when (key) {
        "support" -> menuMessage("support", "Support")
        "reboot"  -> rebootLabel()
        "sleep"   -> menuMessage("sleep", "Screen sleep")
        "adb"     -> menuMessage("adb", "Enable ADB")
        "restart" -> menuMessage("restart", "Restart app")
        "diag"    -> menuMessage("diag", "Diagnostics")
        else      -> menuMessage("about", "About")
    }

    /**
     * Converts dp to pixels and truncates, so at density 1.5 dp(3) gives 4 (4.5 cut down).
     */
    fun dp(value: Int): Int = (value * hostActivity.resources.displayMetrics.density).toInt()
    fun getTextColor(): Int = OverlayUi.getTextColor(darkTheme)
    /**
     * Adds a label/value line and returns the value TextView so callers can update it later; the
     * value takes all remaining width through weight 1, aligned to the end and wrapped to at most
     * two lines.
     */
    fun addRow(layout: LinearLayout, label: String, value: String): TextView {
        val row = LinearLayout(hostActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, (6f * scale).toInt(), 0, (6f * scale).toInt()) }
        row.addView(createLabel(label, 23f, getSecondaryColor(), false), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = (12f * scale).toInt() })
        row.addView(createLabel(value, 23f, getTextColor(), true).apply { gravity = Gravity.END; maxLines = 2 }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        layout.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return row.getChildAt(1) as TextView
    }
    fun createLabel(text: String, sp: Float, color: Int, bold: Boolean) = OverlayUi.createLabel(hostActivity, text, sp, color, bold)

    /** Rounded card with a badge header; stacked vertically when [fullWidth],
     *  otherwise laid out side by side with [weight]. */
    fun addCard(layout: LinearLayout, fullWidth: Boolean, label: String, value: String, weight: Float): LinearLayout {
        val card = LinearLayout(hostActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((22f * scale).toInt(), (18f * scale).toInt(), (22f * scale).toInt(), (18f * scale).toInt())
            // Corner radius and stroke scale with the UI; the stroke is kept at least 1 px so it
            // stays visible at small scales.
            background = GradientDrawable().apply { cornerRadius = scale * 24f; setColor(if (darkTheme) Color.argb(13, 255, 255, 255) else Color.argb(10, 11, 18, 32)); setStroke((1.5f * scale).toInt().coerceAtLeast(1), if (darkTheme) Color.argb(18, 255, 255, 255) else Color.argb(18, 11, 18, 32)) }
        }
        val header = LinearLayout(hostActivity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        
        val badge = KindBadgeView(hostActivity, label)
        header.addView(badge, LinearLayout.LayoutParams((46f * scale).toInt(), (46f * scale).toInt()).apply {
            marginEnd = (10f * scale).toInt()
        })
        
        header.addView(createLabel(value, 27f, getTextColor(), true))
        
        card.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = (8f * scale).toInt()
        })
        // Checked before adding, so only cards after the first get the 18-unit gap.
        val hasPrev = layout.childCount > 0
        // Full-width cards stack with a top margin; others take zero width with the given weight
        // and full height (-1 is MATCH_PARENT), separated by a start margin.
        layout.addView(card, if (fullWidth) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (hasPrev) topMargin = (18f * scale).toInt() }
            else LinearLayout.LayoutParams(0, -1, weight).apply { if (hasPrev) marginStart = (18f * scale).toInt() })
        return card
    }

    /**
     * Unlike createLabel, builds the TextView directly, using the medium sans-serif face for bold.
     */
    fun createTextView(text: String, sp: Float, color: Int = Color.WHITE, bold: Boolean = false) = TextView(hostActivity).apply {
        setText(text)
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * Safe to call with no overlay shown: the counter still advances and the pending timer is
     * cancelled.
     */
    fun dismiss(notify: Boolean, checkSuppressed: Boolean) {
        dismissCount++
        mainHandler.removeCallbacks(autoDismissTask)
        overlayView?.let { rootLayout.removeView(it) }
        overlayView = null
        // onClosed runs only when notify is set and, if checkSuppressed is also set, suppressCheck
        // reports false.
        if (notify && (!checkSuppressed || !(suppressCheck.get() as Boolean))) onClosed.get()
    }

    fun runAction(key: String, title: String) {
        val action = MenuAction(key, this, 0)
        // Pinned keys (per the "pin" config and defaults) are routed through the channel overlay
        // only when ChannelOverlay.isPinned() holds; the menu is closed first without
        // notification, and the action is wrapped in a DelegatingSupplier for channelRouter.
        if (isPinned(key) && ChannelOverlay.isPinned()) {
            dismiss(false, false)
            channelRouter.showAction(title, key, DelegatingSupplier(action, 0))
        } else {
            // Otherwise the action runs straight away and the overlay stays as it is.
            action.invoke()
        }
    }

    fun fillColumns(M: Int, container: LinearLayout, group: String, settings: List<SettingOption>) {
        container.removeAllViews()
        val groupItems = settings.filter { it.group == group }
        // Ceiling division spreads items across M columns; 7 items in 3 columns gives 3 per
        // column, laid out 3, 3 and 1. With 2 items and M = 3, the third column is still added but
        // empty.
        val perColumn = (groupItems.size + M - 1) / M
        for (i in 0 until M) {
            val column = LinearLayout(hostActivity).apply { orientation = LinearLayout.VERTICAL }
            for (setting in groupItems.drop(i * perColumn).take(perColumn)) {
                val row = LinearLayout(hostActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // A single tinted layer pinned to the bottom with a height of 1.5 scaled units
                    // (at least 1 px) draws a divider line under each row rather than filling it.
                    background = LayerDrawable(arrayOf(GradientDrawable().apply { setColor(if (darkTheme) Color.argb(20, 255, 255, 255) else Color.argb(23, 11, 18, 32)) })).apply {
                        setLayerGravity(0, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
                        setLayerHeight(0, (1.5f * scale).toInt().coerceAtLeast(1))
                    }
                }
                row.addView(createDot(setting.index), LinearLayout.LayoutParams((14f * scale).toInt(), (14f * scale).toInt()).apply { marginEnd = (14f * scale).toInt() })
                row.addView(createLabel(setting.label, 26f, getTextColor(), false).apply { isSingleLine = true }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = (18f * scale).toInt() })
                row.addView(LinearLayout(hostActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    addView(createLabel(setting.value, 26f, getTextColor(), true).apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    val sub = setting.secondaryValue
                    // The secondary value is added only when non-empty, placed after the main
                    // value.
                    if (sub.isNotEmpty()) addView(createLabel(sub, 23f, getSecondaryColor(), false).apply { isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = (12f * scale).toInt() })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                column.addView(row, LinearLayout.LayoutParams(-1, (52f * scale).toInt()))
            }
            container.addView(column, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = (56f * scale).toInt() })
        }
    }

    fun createDot(index: Int) = View(hostActivity).apply {
        // Index 0 is green, 1 amber, and any other value red.
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(when (index) { 0 -> OverlayUi.PRIMARY_GREEN; 1 -> OverlayUi.PRIMARY_AMBER; else -> OverlayUi.PRIMARY_RED }) }
    }

    /** Requests /player/diag.php with the token. Returns (round-trip ms,
     *  parsed JSON); (-1, null) when there is no token or the request failed. */
    fun fetchDiagnostics(): Pair<Long, JSONObject?> {
        // Without a token no request is made and the result is (-1, null).
        val token = tokenProvider.get() as String? ?: return -1L to null
        return try {
            val t = System.currentTimeMillis()
            val lang = PlayerConfig.getSectionString("look", "lang").trim()
            // Only an exact two-letter lowercase code is passed on: "en" gives "?lang=en", while
            // "EN" or "en-US" sends no query string.
            val qs = if (lang.matches(Regex("^[a-z]{2}$"))) "?lang=$lang" else ""
            val conn = (URL(baseUrlProvider.get().toString() + "/player/diag.php" + qs).openConnection() as HttpURLConnection).apply {
                // Timeouts are 6 s to connect and 8 s to read; a failure throws and lands in the
                // outer catch.
                setRequestProperty("X-Noviera-Token", token); connectTimeout = 6000; readTimeout = 8000
            }
            val code = conn.responseCode
            // Responses of 400 and above are read from the error stream so their body can still be
            // parsed.
            val body = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()
            // The round-trip covers connecting, the response and reading the whole body.
            val rtt = System.currentTimeMillis() - t
            // The body may not be JSON (e.g. an error page).
            val json = try { JSONObject(body) } catch (_: Exception) { null }
            // Annotate with status code, round-trip time and the request's midpoint.
            json?.put("_code", code)?.put("_ms", rtt)?.put("_mid", t + rtt / 2)
            // A body that is not JSON still returns the measured round-trip with null JSON.
            rtt to json
        } catch (_: Exception) { -1L to null }
    }

    fun runDiagnostics(forceUpload: Boolean) {
        // Captured so the background task can compare it with dismissCount and tell whether this
        // overlay has since been dismissed or replaced.
        val sessionId = dismissCount
        val menuOpenedAt = System.currentTimeMillis()
        // Must run on the main thread, since it resets existing views before the background work
        // starts.
        messageText?.text = ""
        noteText?.text = ""
        statusText?.text = menuMessage("checking", "Checking…")
        gaugeView?.apply {
            primaryCount = 0
            secondaryCount = 0
            tertiaryCount = 0
            label = ""
            invalidate()
        }
        contentLayout?.removeAllViews()
        // Removes the card from a previous run so repeated runs do not stack status views.
        diagnosticsCard?.let { overlayView?.removeView(it) }

        val dark = PlayerUtil.isDarkTheme()
        val statusIcon = StatusIconView(hostActivity, dark, PlayerConfig.parseAppearanceColor("accent", "#22C55E"))
        statusIcon.update(StartupStep.CHECK, HintKind.IND, menuMessage("checking", "Checking…"), menuMessage("diag_note", "Check internet, account, server and this TV"))
        overlayView?.addView(statusIcon, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Kept even when overlayView is null, so the next run tries to remove it again.
        diagnosticsCard = statusIcon

        // The network and checks run off the main thread; forceUpload and the start time are
        // passed through unchanged.
        Thread(DiagnosticsTask(this, sessionId, menuOpenedAt, forceUpload)).start()
    }

    companion object {
        @JvmStatic
        fun addRow(menu: OverlayMenu, layout: LinearLayout, label: String, value: String): TextView = menu.addRow(layout, label, value)

        @JvmStatic
        fun addCard(menu: OverlayMenu, layout: LinearLayout, fullWidth: Boolean, label: String, value: String, weight: Float): LinearLayout =
            menu.addCard(layout, fullWidth, label, value, weight)

        @JvmStatic
        fun appMenuConfig(): JSONObject =
            PlayerConfig.getOptions().optJSONObject("app_menu") ?: JSONObject()

        @JvmStatic
        fun isPinned(key: String): Boolean =
            (appMenuConfig().optJSONObject("pin") ?: JSONObject()).optBoolean(
                key, key == "restart" || key == "reboot" || key == "update" || key == "safe" || key == "sleep" || key == "adb"
            )

        fun rebootTarget(): String {
            val cfg = appMenuConfig()
            val pkg    = cfg.optString("reboot_package", "com.android.tv.settings").trim()
            val signal = cfg.optString("reboot_signal",  "com.android.tv.settings.REBOOT_DEVICE").trim()
            // Both parts are trimmed and joined with a slash, the form rebootSignalFired splits
            // again.
            return "$pkg/$signal"
        }

        @JvmStatic
        fun menuMessage(key: String, fallback: String): String {
            val msgs = PlayerConfig.getOptions().optJSONObject("menu_msgs") ?: JSONObject()
            // An empty configured string counts as missing and yields the fallback.
            return msgs.optString(key, "").ifEmpty { fallback }
        }

        /** Replaces the next %s in the message with each argument in turn;
         *  arguments without a remaining %s are ignored. */
        @JvmStatic
        fun formatMessage(key: String, fallback: String, vararg args: Any): String {
            // Arguments fill placeholders left to right: "Speed %s of %s" with 5 and 10 gives
            // "Speed 5 of 10".
            var result = menuMessage(key, fallback)
            for (arg in args) {
                val token = "%s"
                val idx = result.indexOf(token); if (idx < 0) continue
                result = result.substring(0, idx) + arg.toString() + result.substring(idx + token.length)
            }
            return result
        }

        /**
         * Wraps the text in Unicode left-to-right isolate (U+2066) and pop directional isolate
         * (U+2069) so it keeps its own direction inside right-to-left text.
         */
        fun wrapBidi(text: String) = "\u2066$text\u2069"

        fun getNeedConfig(labelKey: String): JSONObject {
            val needMap = appMenuConfig().optJSONObject("need") ?: JSONObject()
            // Returns an empty object rather than null when the key or the "need" map is missing.
            return needMap.optJSONObject(labelKey) ?: JSONObject()
        }

        /**
         * Locale.ROOT keeps a dot as the decimal separator whatever the device locale, e.g.
         * 3.14159 gives "3.1".
         */
        fun formatOneDecimal(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

        @JvmStatic
        fun webViewVersion(): String = try { if (Build.VERSION.SDK_INT >= 26) WebView.getCurrentWebViewPackage()?.versionName ?: "?" else "?" } catch (_: Exception) { "?" }
    }

}
