package app.overlay

/**
 * One widget slot of a scene seat on the live board (package live.boxes): its rectangle, rotation,
 * font size and color; card slots add look (variant), day/night (dark) and whether the waiting
 * count and the wait estimate show; list slots add view (list, tiles, board), light, accent and
 * the number of rows.
 */
class TextStyle(
    @JvmField val x: Float,
    @JvmField val y: Float,
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val fontSize: Float,
    @JvmField val rotation: Float,
    @JvmField val color: Int?,
    @JvmField val variant: String = "",
    @JvmField val dark: Boolean? = null,
    @JvmField val showWaiting: Boolean = true,
    @JvmField val showWaitMin: Boolean = true,
    @JvmField val view: String = "list",
    @JvmField val light: Boolean = false,
    @JvmField val accent: Int? = null,
    @JvmField val count: Int = 3,
) {
    /** All fields from Java; a set bit i of defaults gives field i its default instead. */
    constructor(
        x: Float, y: Float, width: Float, height: Float, fontSize: Float, rotation: Float, color: Int?,
        variant: String?, dark: Boolean?, showWaiting: Boolean, showWaitMin: Boolean, view: String?,
        light: Boolean, accent: Int?, count: Int, defaults: Int,
    ) : this(
        x, y, width, height,
        if (defaults and (1 shl 4) != 0) 0f else fontSize,
        if (defaults and (1 shl 5) != 0) 0f else rotation,
        if (defaults and (1 shl 6) != 0) null else color,
        if (defaults and (1 shl 7) != 0 || variant == null) "" else variant,
        if (defaults and (1 shl 8) != 0) null else dark,
        if (defaults and (1 shl 9) != 0) true else showWaiting,
        if (defaults and (1 shl 10) != 0) true else showWaitMin,
        if (defaults and (1 shl 11) != 0 || view == null) "list" else view,
        if (defaults and (1 shl 12) != 0) false else light,
        if (defaults and (1 shl 13) != 0) null else accent,
        if (defaults and (1 shl 14) != 0) 3 else count,
    )
}
