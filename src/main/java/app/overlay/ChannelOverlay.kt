package app.overlay

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import no.noviera.player.MainActivity

/**
 * The channel and screen-position switch overlay of MainActivity (its `channels`): a PIN pad for
 * a layout switch (channel.php), a screen-position menu (screen.php) and the staff-PIN prompt of
 * protected menu actions (staff-pin.php). ChannelRequest posts the PIN and handles the reply.
 * The callbacks are MainActivityTask3 modes 13 (base URL), 14 (token), 15 (channel switched) and
 * 16 (screen position applied).
 */
class ChannelOverlay(
    private val activity: Activity,
    private val root: FrameLayout,
    val handler: Handler,
    private val baseUrlSource: Function0<*>,
    private val tokenSource: Function0<*>,
    private val onChannelSwitched: Function2<Any?, Any?, *>,
    private val onScreenDone: Function0<*>,
) {
    /** Gives ChannelRequest the server base URL. */
    inner class Server {
        fun baseUrl(): String = baseUrlSource.invoke() as String
    }

    /** Hands an accepted layout switch to MainActivity, with the text shown while it switches. */
    inner class ChannelList {
        fun showChannel(text: String, item: ListItem) {
            onChannelSwitched.invoke(text, item)
        }
    }

    /** Runs once screen.php has accepted a new screen position. */
    inner class ScreenCallback {
        fun onDone() {
            onScreenDone.invoke()
        }
    }

    val server = Server()
    val channelList = ChannelList()
    val screenCallback = ScreenCallback()

    /** The switch mode sent to channel.php: 0 is a plain layout, with no split partner or filler. */
    var mode = 0
    /** Id of the layout last switched to. */
    var splitIndex = 0
    /** Row of the screen-position menu that gets focus when it opens. */
    var offset = 0
    var submitting = false
    var pinBuffer = StringBuilder()
    var pinTitle: TextView? = null
    @JvmField var pinDots: LinearLayout? = null
    /** The screen-position menu while it is shown. */
    @JvmField var screenView: View? = null
    private var pinView: View? = null

    // What the PIN is for: a staff action, a screen position or a layout, in that precedence.
    private var pendingAction: String? = null
    private var pendingCallback: (() -> Unit)? = null
    private var pendingPosition: String? = null
    private var pendingItem: ListItem? = null

    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
    fun toPx(value: Int): Int = dp(value)

    /** A text of `channel_msgs`, or the app's string when the config has none. */
    fun getLocalizedString(key: String, resId: Int): String =
        PlayerConfig.getSectionString("channel_msgs", key).ifEmpty { activity.getString(resId) }

    /** Switches to the layout [item], behind the PIN when PIN entry is on. */
    fun onItemClick(item: ListItem) {
        clearScreen()
        pendingItem = item
        if (isPinned()) showPinPad(item.name) else send("")
    }

    fun select(item: ListItem) = onItemClick(item)

    /** Asks for the staff PIN before the menu action [key] runs [callback]. */
    fun showAction(title: String, key: String, callback: DelegatingSupplier) = askStaffPin(title, key) { callback.invoke() }

    fun requestPin(title: String, key: String, action: Runnable) = askStaffPin(title, key) { action.run() }

    private fun askStaffPin(title: String, key: String, callback: () -> Unit) {
        clearScreen()
        pendingAction = key
        pendingCallback = callback
        showPinPad(title)
    }

    /** Lists the screen positions; picking one asks for the PIN and posts it to screen.php. */
    fun showScreenMenu() {
        clearScreen()
        val positions = ArrayList<String>()
        val labels = ArrayList<String>()
        val msgs = PlayerConfig.getSection("channel_msgs")
        for (key in msgs.keys()) if (key.startsWith("scr_")) {
            positions.add(key.removePrefix("scr_"))
            labels.add(msgs.optString(key, "").ifEmpty { key.removePrefix("scr_") })
        }
        val scrim = scrim()
        val card = card()
        val label = text("", 18f, Color.argb(170, 255, 255, 255), false)
        val row = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val focus = BlurGroupAction(labels, row, label, "", 0)
        card.addView(text("Screen position", 24f, Color.WHITE, true))
        card.addView(label, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })
        for ((index, position) in positions.withIndex()) {
            val button = text(labels[index], 20f, Color.WHITE, false).apply {
                setPadding(dp(18), dp(10), dp(18), dp(10))
                isFocusable = true
                isClickable = true
                background = rounded(Color.argb(20, 255, 255, 255), 0)
                onFocusChangeListener = FocusHighlighter(rounded(Color.argb(60, 255, 255, 255), accent()), rounded(Color.argb(20, 255, 255, 255), 0), this@ChannelOverlay, 1)
                val highlight = onFocusChangeListener
                setOnFocusChangeListener { v, has -> highlight.onFocusChange(v, has); if (has) focus.invoke(index) }
                setOnClickListener {
                    offset = index
                    pendingPosition = position
                    screenView?.let { root.removeView(it) }
                    screenView = null
                    if (isPinned()) showPinPad(labels[index]) else send("")
                }
                setOnKeyListener(backKey())
            }
            row.addView(button, LinearLayout.LayoutParams(dp(320), -2).apply { topMargin = dp(6) })
        }
        card.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        scrim.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(scrim, PlayerHelper.layoutForRotation(scrim, activity))
        screenView = scrim
        (row.getChildAt(offset) ?: row.getChildAt(0))?.requestFocus()
    }

    /** Removes whatever the overlay shows and forgets the typed PIN. */
    fun clearScreen() {
        screenView?.let { root.removeView(it) }
        pinView?.let { root.removeView(it) }
        screenView = null
        pinView = null
        pinDots = null
        pinTitle = null
        pinBuffer = StringBuilder()
        submitting = false
        pendingAction = null
        pendingCallback = null
        pendingPosition = null
        pendingItem = null
    }

    /** One dot per PIN place, filled for each digit typed. */
    fun drawPinDots() {
        val dots = pinDots ?: return
        dots.removeAllViews()
        for (i in 0 until maxOf(PIN_LENGTH, pinBuffer.length)) {
            val dot = View(activity)
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i < pinBuffer.length) Color.WHITE else Color.TRANSPARENT)
                setStroke(dp(2), Color.WHITE)
            }
            dots.addView(dot, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginStart = dp(7); marginEnd = dp(7) })
        }
    }

    /** Posts the typed PIN; a second call while a request runs does nothing. */
    fun submitPin() {
        if (submitting || pinView == null) return
        send(pinBuffer.toString())
    }

    private fun send(pin: String) {
        submitting = true
        val token = tokenSource.invoke() as String? ?: ""
        Thread(ChannelRequest(this, pendingAction, pendingPosition, token, pendingItem, pin, pendingCallback)).start()
    }

    private fun typeDigit(digit: Char) {
        if (submitting) return
        pinTitle?.setTextColor(Color.WHITE)
        pinBuffer.append(digit)
        drawPinDots()
        // The last dot is seen filled before the PIN goes out.
        if (pinBuffer.length == PIN_LENGTH) handler.postDelayed(AnimationStep(this, 0), 200)
    }

    private fun deleteDigit() {
        if (submitting || pinBuffer.isEmpty()) return
        pinBuffer.setLength(pinBuffer.length - 1)
        drawPinDots()
    }

    private fun showPinPad(title: String) {
        pinView?.let { root.removeView(it) }
        pinBuffer = StringBuilder()
        val scrim = scrim()
        val card = card()
        val titleView = text(title, 24f, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        card.addView(titleView, LinearLayout.LayoutParams(dp(320), -2))
        val dots = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        card.addView(dots, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16); bottomMargin = dp(16) })
        var first: View? = null
        for (keys in listOf("123", "456", "789", "<0>")) {
            val line = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            for (key in keys) {
                val button = text(if (key == '<') "⌫" else if (key == '>') "OK" else key.toString(), 24f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER
                    isFocusable = true
                    isClickable = true
                    background = rounded(Color.argb(20, 255, 255, 255), 0)
                    onFocusChangeListener = FocusHighlighter(rounded(Color.argb(60, 255, 255, 255), accent()), rounded(Color.argb(20, 255, 255, 255), 0), this@ChannelOverlay, 1)
                    setOnClickListener {
                        when (key) {
                            '<' -> deleteDigit()
                            '>' -> submitPin()
                            else -> typeDigit(key)
                        }
                    }
                    setOnKeyListener(backKey())
                }
                line.addView(button, LinearLayout.LayoutParams(dp(72), dp(56)).apply { setMargins(dp(5), dp(5), dp(5), dp(5)) })
                if (first == null) first = button
            }
            card.addView(line)
        }
        scrim.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(scrim, PlayerHelper.layoutForRotation(scrim, activity))
        pinView = scrim
        pinTitle = titleView
        pinDots = dots
        drawPinDots()
        first?.requestFocus()
    }

    /** Digit keys type into the PIN, DEL removes one, BACK and ESCAPE close the overlay. */
    private fun backKey() = View.OnKeyListener { _, keyCode, event ->
        if (event.action != KeyEvent.ACTION_DOWN) return@OnKeyListener keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE
        when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { if (pinView != null) typeDigit('0' + (keyCode - KeyEvent.KEYCODE_0)); pinView != null }
            KeyEvent.KEYCODE_DEL -> { deleteDigit(); pinView != null }
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { clearScreen(); true }
            else -> false
        }
    }

    private fun scrim() = FrameLayout(activity).apply {
        setBackgroundColor(Color.argb(190, 5, 9, 18))
        isClickable = true
    }

    private fun card() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(26), dp(22), dp(26), dp(22))
        background = rounded(Color.rgb(16, 24, 40), Color.argb(36, 255, 255, 255))
    }

    private fun text(value: String, sp: Float, color: Int, bold: Boolean) = TextView(activity).apply {
        text = value
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
    }

    private fun rounded(fill: Int, stroke: Int) = GradientDrawable().apply {
        cornerRadius = dp(18).toFloat()
        setColor(fill)
        if (stroke != 0) setStroke(dp(2), stroke)
    }

    private fun accent() = PlayerConfig.parseAppearanceColor("accent", "#22C55E")

    companion object {
        private const val PIN_LENGTH = 4

        /** PIN entry is on while the screen has a device token: the server checks the PIN against it. */
        @JvmStatic
        fun isPinned(): Boolean = MainActivity.currentActivity?.getDeviceToken() != null

        /** Shows the entry at [index] of [list] in [label] ([text] when there is none) and marks its row. */
        @JvmStatic
        fun bindItemLabel(list: ArrayList<*>, row: LinearLayout, label: TextView, text: String, index: Int) {
            label.text = list.getOrNull(index)?.toString() ?: text
            for (i in 0 until row.childCount) row.getChildAt(i).isSelected = i == index
        }
    }
}
