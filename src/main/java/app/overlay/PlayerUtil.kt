package app.overlay

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.SystemClock
import no.noviera.player.NativeYoutubeDeadlineReceiver
import no.noviera.player.NativeYoutubeSessionAccess
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.cos
import kotlin.math.pow

// The Java result states (NoTransition, IdleState, ReasonError, ...) extend PlayerUtil; the
// utility functions live in its companion, so PlayerUtil.x() reads the same from Kotlin.
open class PlayerUtil {
    companion object {
    private const val REFERENCE_CONTRACT = "catalogue-nokkelen-v1/1"

    @Volatile @JvmField var startedAt: Long = 0L
    @Volatile @JvmField var deadlineAt: Long = 0L
    @Volatile @JvmField var state: String = "idle"
    @Volatile @JvmField var retryCount: Int = 0
    @Volatile @JvmField var lastStats: RenderRecovery? = null
    @Volatile @JvmField var lastReason: String? = null
    @Volatile @JvmField var lastUpdateAt: Long = 0L
    @Volatile @JvmField var lastBeatAt: Long = 0L
    @Volatile @JvmField var active: Boolean = false
    @Volatile @JvmField var reported: Boolean = false
    @Volatile @JvmField var mode: PlayerMode = PlayerMode.NONE
    // Test hook of the render-health watchdog (tpl_inject_freeze): scope and end of the freeze.
    @Volatile @JvmField var freezeMode: ContextScope = ContextScope.NONE
    @Volatile @JvmField var freezeUntil: Long = 0L
    @Volatile @JvmField var freezeArmedAt: Long = 0L

    fun getConfigString(key: String, fallback: String): String {
        val value = PlayerConfig.getSectionString("", key)
        return if (value.isEmpty()) fallback else value
    }

    fun getSafeModeConfig(): JSONObject {
        val options = PlayerConfig.getOptions()
        return options.optJSONObject("safe_mode") ?: JSONObject()
    }

    @JvmStatic
    fun gridCells(
        count: Int, x: Float, y: Float, width: Float, height: Float,
        cols: Int, rows: Int, gapX: Float, gapY: Float, centerLastRow: Boolean
    ): ArrayList<LayoutRect> {
        val safeCols = cols.coerceAtLeast(1)
        val safeRows = rows.coerceAtLeast(1)
        val cellWidth = (width - gapX * (safeCols - 1)) / safeCols
        val cellHeight = (height - gapY * (safeRows - 1)) / safeRows
        val items = ArrayList<LayoutRect>(count)
        for (index in 0 until count) {
            val col = index % safeCols
            val row = index / safeCols
            val itemsInRow = minOf(safeCols, count - row * safeCols)
            val offsetX = if (centerLastRow && itemsInRow < safeCols) {
                (cellWidth + gapX) * (safeCols - itemsInRow) / 2f
            } else 0f
            items.add(LayoutRect(
                x + offsetX + col * (cellWidth + gapX) + cellWidth / 2f,
                y + row * (cellHeight + gapY) + cellHeight / 2f,
                cellWidth, cellHeight, row
            ))
        }
        return items
    }

    @JvmStatic
    fun fitBoxAspect(box: FiBox, targetWidth: Float, aspectHeight: Float): FiBox {
        if (targetWidth <= 0f || aspectHeight <= 0f) return box
        val currentWidth = box.right - box.left
        val currentHeight = box.bottom - box.top
        val scale = minOf(currentWidth / targetWidth, currentHeight / aspectHeight)
        val scaledWidth = targetWidth * scale
        val scaledHeight = aspectHeight * scale
        val cx = (box.left + box.right) / 2f
        val cy = (box.top + box.bottom) / 2f
        return FiBox(cx - scaledWidth / 2f, cy - scaledHeight / 2f,
            cx + scaledWidth / 2f, cy + scaledHeight / 2f)
    }

    @JvmStatic
    fun pickLayoutForCount(layoutRoot: JsonValue, count: Int): Pair<String, JsonValue> {
        val levels = layoutRoot.get("layout_by_count").items()
        for (level in levels) {
            if (level.get("max_n").asDouble(Int.MAX_VALUE.toDouble()).toInt() >= count) {
                return level.get("layout").asString("grid") to level.get("params")
            }
        }
        return if (levels.isNotEmpty()) {
            levels.last().let { it.get("layout").asString("grid") to it.get("params") }
        } else {
            layoutRoot.get("layout").asString("row") to layoutRoot.get("params")
        }
    }

    @JvmStatic
    fun countItemsForLayout(layout: String, params: JsonValue): Int = when (layout) {
        "grid" -> params.get("cols").asDouble(1.0).toInt().coerceAtLeast(1) *
            params.get("rows").asDouble(1.0).toInt().coerceAtLeast(1)
        "stack" -> params.get("per_page").asDouble(6.0).toInt()
        "row" -> params.get("per_page").asDouble(4.0).toInt()
        "rings" -> parseRings(params).sumOf { it.capacity.coerceAtLeast(1) }
        else -> Int.MAX_VALUE
    }

    fun parseRings(params: JsonValue): List<RingSpec> =
        params.get("rings").items().map {
            val x = it.get("").asDouble(0.0).toFloat()
            val y = it.get("").asDouble(0.0).toFloat()
            val capacity = it.get("capacity").asDouble(1.0).toInt()
            val itemWidth = it.get("item_w").asDouble(120.0).toFloat()
            val itemHeight = it.get("item_h").asDouble(160.0).toFloat()
            RingSpec(x, y, itemWidth, itemHeight, capacity)
        }

    fun containsPremium(value: JsonValue): Boolean = when (value.value) {
        is Map<*, *> -> value.get("").asString("").startsWith("premium.") ||
            value.keys().any { containsPremium(value.get(it)) }
        is List<*> -> value.items().any(::containsPremium)
        else -> false
    }

    @JvmStatic
    fun smoothstep(value: Float): Float {
        val t = value.coerceIn(0f, 1f)
        return (3f - t * 2f) * (t * t)
    }

    @JvmStatic
    fun progressBetween(value: Float, start: Float, end: Float): Float =
        ((value - start) / (end - start)).coerceIn(0f, 1f)

    /** Progress of [value] past [start] over [duration]; a non-positive duration jumps straight to 0 or 1. */
    @JvmStatic
    fun stepProgress(value: Float, start: Float, duration: Float): Float =
        if (duration <= 0f) {
            if (value >= start) 1f else 0f
        } else {
            ((value - start) / duration).coerceIn(0f, 1f)
        }

    fun containsRtlText(value: String): Boolean = value.any { char ->
        char in '\u0600' until '\u0700' || char in '\u0750' until '\u0780' ||
            char in '\u08a0' until '\u0900' || char in '\ufb50' until '\ufe00' ||
            char in '\ufe70' until '\uff00'
    }

    fun parseColor(value: String?): Int? {
        if (value == null) return null
        val hex = value.takeIf { it.length == 7 && it[0] == '#' } ?: return null
        val rgb = hex.substring(1).toLongOrNull(16) ?: return null
        return (rgb or 0xff000000L).toInt()
    }

    fun buildHistoryStats(records: List<TraceRecord>, nowMs: Long, safeFailCount: Int, safeAtSec: Int): RenderRecovery {
        val countable = records.filterNot { it.flagged }
        return RenderRecovery(
            safeFailCount,
            safeAtSec,
            countable.count { nowMs - it.timeMillis in 0..86_400_000L },
            countable.count { nowMs - it.timeMillis in 0..3_600_000L },
            records.lastOrNull()?.level?.name?.lowercase() ?: "",
            records.lastOrNull()?.let { it.timeMillis / 1000L } ?: 0L,
            records.lastOrNull()?.durationMillis ?: 0L
        )
    }

    fun parseFailureRecords(raw: String?): List<TraceRecord> = (raw ?: "").split(',')
        .mapNotNull { token ->
            val parts = token.split(' ')
            if (parts.size != 4) return@mapNotNull null
            val time = parts[0].toLongOrNull() ?: return@mapNotNull null
            val level = parts[1].toIntOrNull()?.takeIf { it in TraceScope.values().indices }
                ?: return@mapNotNull null
            val flag = parts[2].toIntOrNull()?.takeIf { it in 0..1 } ?: return@mapNotNull null
            val duration = parts[3].toLongOrNull()?.takeIf { it >= -2 } ?: return@mapNotNull null
            TraceRecord(time, TraceScope.values()[level], flag == 1, duration)
        }.takeLast(50)

    fun parseSafeHistory(raw: String?): List<Pair<Long, TraceScope>> = (raw ?: "").split(',')
        .mapNotNull { token ->
            val parts = token.split(' ')
            if (parts.size != 2) return@mapNotNull null
            val time = parts[0].toLongOrNull() ?: return@mapNotNull null
            val level = parts[1].toIntOrNull()?.takeIf { it in TraceScope.values().indices }
                ?: return@mapNotNull null
            time to TraceScope.values()[level]
        }

    @JvmStatic
    fun findYoutubeTvSessionIndex(packageNames: List<String>, states: List<Int>): Int? {
        if (packageNames.size != states.size) return null
        val candidates = packageNames.indices.filter { index ->
            packageNames[index] == "com.google.android.youtube.tv" &&
                states[index] in listOf(PlaybackState.STATE_PAUSED,
                    PlaybackState.STATE_PLAYING, PlaybackState.STATE_BUFFERING,
                    PlaybackState.STATE_CONNECTING)
        }
        val notPaused = candidates.filter { states[it] != PlaybackState.STATE_PAUSED }
        return when {
            notPaused.size == 1 -> notPaused[0]
            notPaused.isEmpty() && candidates.size == 1 -> candidates[0]
            else -> null
        }
    }

    @JvmStatic
    fun parseAsset(el: JsonValue): SlotWeight? {
        val raw = el.value
        if (raw is String) {
            val at = raw.indexOf('@')
            if (at < 0) return SlotWeight(raw, 1f)
            val url = raw.substring(0, at)
            val weight = raw.substring(at + 1).toFloatOrNull()
            return SlotWeight(url, weight?.coerceIn(0f, 1f) ?: 1f)
        }
        if (raw is Map<*, *> && el.get("").isPresent()) {
            return SlotWeight(
                el.get("").asString(""),
                el.get("").asDouble(1.0).toFloat().coerceIn(0f, 1f)
            )
        }
        return null
    }

    @JvmStatic
    @Throws(StateException::class)
    fun parsePackageJson(raw: String): PlaylistParser {
        val root = try {
            val parser = JsonParser(raw)
            parser.skipWhitespace()
            val value = parser.readValue()
            parser.skipWhitespace()
            if (parser.pos < raw.length) {
                throw IllegalArgumentException("trailing data at ${parser.pos}")
            }
            value
        } catch (_: Exception) {
            throw StateException("not json")
        }
        val doc = JsonValue(root)
        if (root !is Map<*, *> || !doc.matches("schema", "", "nvf.package/1")) {
            throw StateException("schema")
        }
        if (doc.get("locale").asString("").isBlank()) throw StateException("locale")
        if (doc.get("bundle").get("schema").asString("") != "nvf.bundle/1" ||
            doc.get("bundle").get("lists").value !is Map<*, *>) {
            throw StateException("bundle")
        }
        val playlist = doc.get("playlist")
        if (!playlist.matches("schema", "", "nvf.playlist/1")) throw StateException("playlist")
        val scenes = playlist.get("scenes").items()
        val hasFrame = doc.get("frame").get("schema").asString("") == "nvf.frame/1" &&
            doc.get("frame").get("").asString("") == "premium.catalogue.empty" &&
            REFERENCE_CONTRACT.isNotEmpty() &&
            doc.matches("reference_contract", "", REFERENCE_CONTRACT)
        if (scenes.isEmpty() && !hasFrame) throw StateException("no scenes")
        if (doc.get("defs").value !is Map<*, *>) throw StateException("defs")
        val labelKeys = doc.get("bundle").get("labels").keys()
        val hasPremiumLabels = labelKeys.isNotEmpty() &&
            labelKeys.any { it.startsWith("nvf.premium.") }
        if ((hasPremiumLabels || containsPremium(doc.get("defs")) ||
                containsPremium(doc.get("frame"))) &&
            (REFERENCE_CONTRACT.isEmpty() ||
                !doc.matches("reference_contract", "", REFERENCE_CONTRACT))) {
            throw IncompatibleReferenceException("reference incompatible")
        }
        scenes.forEach { scene ->
            if (scene.get("enabled").asBoolean(true) &&
                doc.get("defs").get(scene.get("scene_key").asString("")).value !is Map<*, *>) {
                throw StateException("scene ${scene.get("scene_key").asString("")}")
            }
        }
        if (doc.get("palettes").value !is Map<*, *> || doc.get("palettes").keys().isEmpty()) {
            throw StateException("palettes")
        }
        doc.get("media").keys().forEach { key ->
            val url = doc.get("media").get(key).get("url").asString("")
            if (url.isBlank() || url.contains("..")) throw StateException("media")
        }
        return PlaylistParser(raw, doc)
    }

    fun parseLiveLayout(doc: JsonValue): ScreenConfig? {
        val raw = doc.value
        if (raw !is Map<*, *> || doc.get("").asDouble(0.0).toInt() != 1) return null
        val elements = doc.get("elements").items().mapNotNull { element ->
            val type = element.get("type").asString("")
            if (type !in ScreenConfig.ELEMENT_TYPES) null
            else LayoutTarget(type, element.get("position").asString(""), element.get("settings"))
        }
        if (elements.isEmpty()) return null
        val box = doc.get("box")
        val frame = CubicBezier(
            box.get("").asDouble(0.0).toFloat(), box.get("").asDouble(0.0).toFloat(),
            box.get("").asDouble(1920.0).toFloat(), box.get("").asDouble(1080.0).toFloat()
        )
        val labels = HashMap<String, Map<String, String>>()
        (doc.get("labels").value as? Map<*, *>)?.forEach { (key, value) ->
            val texts = (value as? Map<*, *>) ?: emptyMap<Any?, Any?>()
            labels[key.toString()] = texts.entries.associate { (name, text) ->
                name.toString() to (text?.toString() ?: "")
            }
        }
        val ttls = HashMap<String, Long>()
        (doc.get("ttl_s").value as? Map<*, *>)?.forEach { (key, value) ->
            ttls[key.toString()] = ((value as? Double) ?: 60.0).toLong() * 1000L
        }
        val hash = raw.toString().hashCode().toString(16)
        val places = HashMap<String, Map<String, LivePlace>>()
        (doc.get("place").value as? Map<*, *>)?.forEach { (key, value) ->
            val entries = (value as? Map<*, *>) ?: emptyMap<Any?, Any?>()
            places[key.toString()] = entries.entries.mapNotNull { (itemKey, itemValue) ->
                val item = JsonValue(itemValue)
                val placeMode = item.get("").asString("")
                if (coordinateOrNull("", item) != null && coordinateOrNull("", item) != null) {
                    val name = itemKey.toString()
                    val resolvedMode = placeMode.takeIf { it in ScreenConfig.PLACE_MODES } ?: "free"
                    val visible = item.get("").asBoolean(true)
                    val x = coordinateOrNull("", item)
                    val y = coordinateOrNull("", item)
                    val width = coordinateOrNull("", item)
                    val height = coordinateOrNull("", item)
                    val fade = item.get("fade").asString("").takeIf { it == "left" || it == "right" }
                    val reverseFade = item.get("rfade").asString("").takeIf { it == "left" || it == "right" }
                    name to LivePlace(resolvedMode, visible, x, y, width, height, fade, reverseFade)
                } else if (placeMode in ScreenConfig.PLACE_MODES) {
                    itemKey.toString() to LivePlace(placeMode, item.get("").asBoolean(false))
                } else null
            }.toMap()
        }
        val boxes = HashMap<String, Map<String, TextStyle>>()
        (doc.get("boxes").value as? Map<*, *>)?.forEach { (key, value) ->
            val entries = (value as? Map<*, *>) ?: emptyMap<Any?, Any?>()
            boxes[key.toString()] = entries.entries.mapNotNull { (itemKey, itemValue) ->
                val item = JsonValue(itemValue)
                if (!(item.get("").asDouble(0.0).toFloat() <= 0f) &&
                    !(item.get("").asDouble(0.0).toFloat() <= 0f)) {
                    if (itemKey.toString() in ScreenConfig.LIST_BOX_KEYS) {
                        val name = itemKey.toString()
                        val x = item.get("").asDouble(0.0).toFloat()
                        val y = item.get("").asDouble(0.0).toFloat()
                        val width = item.get("").asDouble(0.0).toFloat()
                        val height = item.get("").asDouble(0.0).toFloat()
                        val rotate = item.get("rotate").asDouble(0.0).toFloat()
                        val color = parseColor(item.get("color").asStringOrNull())
                        val view = item.get("view").asString("")
                            .takeIf { it == "list" || it == "tiles" || it == "board" } ?: "list"
                        val light = item.matches("theme", "", "light")
                        val accent = parseColor(item.get("accent").asStringOrNull())
                        val count = item.get("count").asDouble(3.0).toInt().coerceIn(1, 8)
                        name to TextStyle(x, y, width, height, 0f, rotate, color,
                            view = view, light = light, accent = accent, count = count)
                    } else {
                        val name = itemKey.toString()
                        val x = item.get("").asDouble(0.0).toFloat()
                        val y = item.get("").asDouble(0.0).toFloat()
                        val width = item.get("").asDouble(0.0).toFloat()
                        val height = item.get("").asDouble(0.0).toFloat()
                        val size = item.get("size").asDouble(0.0).toFloat()
                        val rotate = item.get("rotate").asDouble(0.0).toFloat()
                        val color = parseColor(item.get("color").asStringOrNull())
                        val look = item.get("look").asStringOrNull() ?: ""
                        val theme = item.get("theme").asStringOrNull()
                        val night = when (theme) {
                            "night" -> true
                            "day" -> false
                            else -> null
                        }
                        val waiting = item.get("waiting").asBoolean(true)
                        val estimate = item.get("estimate").asBoolean(true)
                        name to TextStyle(x, y, width, height, size, rotate, color, look, night,
                            waiting, estimate)
                    }
                } else null
            }.toMap()
        }
        val canvasWidth = doc.get("canvas").get("").asDouble(1920.0).toFloat().toInt()
        val canvasHeight = doc.get("canvas").get("").asDouble(1080.0).toFloat().toInt()
        val (width, height) = if (canvasWidth == 1080 && canvasHeight == 1920) 1080 to 1920 else 1920 to 1080
        return ScreenConfig(
            doc.get("endpoint").asString("/player/nvf-live.php"),
            doc.get("poll_ms").asDouble(5000.0).toLong().coerceIn(1000L, 600_000L),
            frame, elements, labels, ttls, hash, places, width, height, boxes
        )
    }

    /** Reads a numeric coordinate, accepting only values in the -200..2120 range. */
    fun coordinateOrNull(key: String, doc: JsonValue): Float? {
        val value = (doc.get(key).value as? Number)?.toFloat() ?: return null
        return if (-200f <= value && value <= 2120f) value else null
    }

    @JvmStatic
    fun parseContent(doc: JsonValue): PlaybackItem? {
        if ((doc.value !is Map<*, *>) || doc.get("").asDouble(0.0).toInt() != 1) return null
        val service = doc.get("service").asString("")
        if (service.isBlank()) return null
        val contentId = doc.get("content_id").asString("")
        val kind = doc.get("kind").asString("scene")
        val contentMode = doc.get("mode").asString("image")
        val mediaUrl = doc.get("media").get("url").asStringOrNull()
        doc.get("").asDouble(10000.0)
        val validFrom = parseIsoDate(doc.get("valid_from").asStringOrNull())
        val validUntil = parseIsoDate(doc.get("valid_until").asStringOrNull())
        val event = doc.get("report").get("event").asString("ad_play")
        val uidBase = doc.get("report").get("uid_base").asString("")
        val box = doc.get("box")
        var area = FiBox.DEFAULT_BOX
        if (box.value is Map<*, *>) {
            val left = box.get("").asDouble(0.0).toFloat().coerceIn(0f, 1920f)
            val top = box.get("").asDouble(0.0).toFloat().coerceIn(0f, 1920f)
            val right = (box.get("").asDouble(1920.0).toFloat() + left).coerceIn(left, 1920f)
            val bottom = (box.get("").asDouble(1080.0).toFloat() + top).coerceIn(top, 1920f)
            area = if (!(right - left < 64f) && !(bottom - top < 64f)) FiBox(left, top, right, bottom) else area
        }
        val radius = doc.get("radius").asDouble(0.0).toFloat().coerceIn(0f, 120f)
        return PlaybackItem(service, contentId, kind, contentMode, mediaUrl, validFrom, validUntil,
            event, uidBase, area, radius)
    }

    @JvmStatic
    fun parseFiReport(entry: JsonValue): PendingCallback? {
        val report = entry.get("fi_report")
        if (report.value !is Map<*, *>) return null
        val campaigns = report.get("campaigns").items().map { it.asDouble(0.0).toInt() }
            .filter { it > 0 }
        if (campaigns.isEmpty()) return null
        return PendingCallback(
            report.get("event").asString("showcase_view"),
            report.get("uid_base").asString(""), ArrayList(campaigns),
            parseIsoDate(entry.get("fi_valid_until").asStringOrNull())
        )
    }

    fun parseIsoDate(value: String?): Long? {
        if (value == null || value.isBlank()) return null
        return try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(value.take(19) + "")?.time
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun applyTransition(tr: AnimationStep2, p: Float, fwd: Boolean, state: ViewState) {
        val value = applyEasing(tr.ease, p)
        val start = tr.from2
        val span = tr.to
        when (tr.type) {
            "slide" -> {
                val edge = 1f - value
                when (resolveSide(start, fwd)) {
                    0 -> state.translateX -= edge * span
                    1 -> state.translateX += edge * span
                    2 -> state.translateY -= edge * span
                    else -> state.translateY += edge * span
                }
                if (tr.repeat) state.scaleX *= (value * 1.4f).coerceAtMost(1f)
            }
            "scale" -> {
                val floor = if (tr.from <= 0f) 0.85f else tr.from
                state.scaleY *= floor + (1f - floor) * value
                if (tr.repeat) state.scaleX *= value.coerceIn(0f, 1f)
            }
            "track" -> {
                state.translateY += (1f - value) * if (span == 60f) 10f else span
                state.scaleX *= value.coerceIn(0f, 1f)
            }
            "clip" -> {
                state.alpha = value
                state.layer = resolveSide(start, fwd)
            }
            "draw" -> {
                state.zoom = value
                state.scaleX *= if (value > 0.001f) 1f else 0f
            }
            "words" -> {}
            else -> state.scaleX *= value.coerceIn(0f, 1f)
        }
    }

    @JvmStatic
    fun applyEasing(name: String, p: Float): Float {
        val t = p.coerceIn(0f, 1f)
        return when (name) {
            "linear" -> t
            "in" -> t * t * t
            "out" -> 1f - (1f - t).pow(3)
            "inout" -> if (t < 0.5f) 4f * t * t * t else 1f - (-2f * t + 2f).pow(3) / 2f
            "sine" -> 0.5f - cos(t * Math.PI).toFloat() * 0.5f
            "out_back" -> {
                val value = (t - 1f).toDouble()
                val head = 2.70158f * value.pow(3).toFloat() + 1f
                value.pow(2).toFloat() * 1.70158f + head
            }
            "glide" -> glideEasing.solve(t)
            "leave" -> leaveEasing.solve(t)
            "sway" -> swayEasing.solve(t)
            "fade" -> fadeEasing.solve(t)
            else -> 1f - (1f - t).pow(3)
        }
    }

    @JvmStatic
    fun parsePlaybackState(rawState: Any?, rawActions: Any?, rawPosition: Any?,
                           rawSpeed: Any?, rawUpdate: Any?, now: Long): PlaybackSnapshot {
        val state = rawState.toLongValue()?.takeIf { it in 0L..11L }
        val actions = rawActions.toLongValue()?.takeIf { it >= 0L }
        val position = rawPosition.toLongValue()?.takeIf { it >= 0L }
        val speed = (rawSpeed as? Number)?.toDouble()
            ?.takeIf { it.isFinite() && it >= -Float.MAX_VALUE && it <= Float.MAX_VALUE }
            ?.toFloat()
        val update = rawUpdate.toLongValue()?.takeIf { it in 1..now }
        val valid = state != null && actions != null && position != null && speed != null && update != null && now >= 0L
        return PlaybackSnapshot(state?.toInt() ?: -1, actions ?: 0L,
            position ?: PlaybackState.PLAYBACK_POSITION_UNKNOWN, speed, update, valid)
    }

    fun Any?.toLongValue(): Long? = when (this) {
        is Long -> this
        is Int, is Short, is Byte -> (this as Number).toLong()
        is Float -> toDouble().takeIf { it.isFinite() && it >= Long.MIN_VALUE.toDouble() &&
            it < Long.MAX_VALUE.toDouble() && it == it.toLong().toDouble() }?.toLong()
        is Double -> takeIf { it.isFinite() && it >= Long.MIN_VALUE.toDouble() &&
            it < Long.MAX_VALUE.toDouble() && it == it.toLong().toDouble() }?.toLong()
        else -> null
    }

    fun resolveSide(from: String, fwd: Boolean): Int = when (from) {
        "end" -> if (fwd) 0 else 1
        "top" -> 2
        "", "bottom" -> 3
        else -> if (fwd) 1 else 0
    }

    fun sha1Hex(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun parseTimestamps(raw: String): List<Long> {
        val result = TreeSet<Long>()
        var allowHeader = true
        raw.splitToSequence("\r\n", "\n", "\r").forEach { line ->
            if (line.isBlank()) return@forEach
            val parts = line.trim().split(WhitespaceSplitter.WHITESPACE)
            if (allowHeader && parts.size == 1 && parts[0].toLongOrNull()
                    ?.let { it in 1_000_000L..1_000_000_000L } == true) {
                allowHeader = false; return@forEach
            }
            allowHeader = false
            if (parts.size != 3) return emptyList()
            val values = parts.map { it.toLongOrNull() }
            if (values.any { it == null }) return emptyList()
            val end = values[1]!!
            if (end > 0L && end != Long.MAX_VALUE) {
                result.add(end)
                if (result.size > 128) result.pollFirst()
            }
        }
        return Collections.unmodifiableList(result.toList())
    }

    @JvmStatic
    fun parseSafeMode(pref: SharedPreferences, reason: String): Boolean {
        val manualReturn = reason.startsWith("menu") || reason.startsWith("render_mode") ||
            reason.startsWith("update") || reason.startsWith("safe") ||
            reason == "page_command"
        if (manualReturn || pref.getInt("safe_layout", 0) != 0) return false
        val now = System.currentTimeMillis()
        val needed = getSafeModeConfig().optInt("failures", 2).coerceIn(1, 5)
        val window = getSafeModeConfig().optInt("minutes", 10).coerceIn(2, 60) * 60_000L
        val configured = getSafeModeConfig()
            .optInt("current", PlayerConfig.getOptions().optJSONObject("channels")
                ?.optInt("current", 0) ?: 0)
        val layout = if (configured != 0) configured else -1
        val stored = pref.getString("safe_hist", "") ?: ""
        val recent = stored.split(',').mapNotNull { token ->
            val parts = token.split(' ')
            if (parts.size == 2) {
                val time = parts[0].toLongOrNull()
                if (time != null) time to (parts[1].toIntOrNull() ?: 0) else null
            } else null
        }.filter { now - it.first < window && it.second == layout } + (now to layout)
        val editor = pref.edit().putString("safe_hist", recent.joinToString(",") {
            "${it.first} ${it.second}"
        })
        return if (recent.size >= needed) {
            editor.putInt("safe_layout", layout).putString("safe_reason", reason.take(60))
                .putLong("safe_at", now).putInt("safe_seq",
                    getSafeModeConfig().optInt("seq", 0))
                .putInt("safe_failures", recent.size).putBoolean("safe_reported", false)
                .putString("safe_hist", "")
            editor.commit(); true
        } else {
            editor.commit(); false
        }
    }

    @JvmStatic
    fun isDarkTheme(): Boolean =
        PlayerConfig.getSectionString("look", "orbit_theme").ifEmpty { "dark" } != "light"

    fun isDeviceOwner(context: Context): Boolean = try {
        (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(context.packageName)
    } catch (_: Throwable) { false }

    fun accessMode(context: Context): String = when {
        hasMediaControlPermission(context) -> "privileged"
        NativeYoutubeSessionAccess.connected -> "notification_listener"
        PlaybackLease.isWithinGrace() -> "root_companion"
        else -> "unavailable"
    }

    @JvmStatic
    fun hasMediaControlPermission(context: Context): Boolean = try {
        context.checkPermission(Manifest.permission.MEDIA_CONTENT_CONTROL,
            android.os.Process.myPid(), android.os.Process.myUid()) ==
            PackageManager.PERMISSION_GRANTED
    } catch (_: Exception) { false }

    fun ensureRootSession(context: Context): Boolean {
        if (hasMediaControlPermission(context) || NativeYoutubeSessionAccess.connected) {
            return getMediaSessions(context) != null
        }
        synchronized(PlaybackLease.instance) {
            if (!PlaybackLease.connected) {
                if (PlaybackLease.worker?.isAlive == true) return false
                PlaybackLease.pending.clear()
                PlaybackLease.active = false
                PlaybackLease.state = "{}"
                val session = PlaybackLease.session
                val generation = synchronized(session) {
                    session.entries = ""
                    session.generation += 1L
                    session.generation
                }
                PlaybackLease.connected = true
                PlaybackLease.worker = Thread(
                    LeaseSocketWorker(generation),
                    "acme-yt-root-client"
                ).apply { isDaemon = true; start() }
            }
            val request = JSONObject().put("", "status")
            val pending = PendingResponse(request)
            if (!PlaybackLease.pending.offer(pending)) return false
            return pending.latch.await(2_500, TimeUnit.MILLISECONDS) &&
                pending.response?.optBoolean("") == true &&
                PlaybackLease.isWithinGrace()
        }
    }

    fun beginOccurrence(context: Context, occurrence: JSONObject): Boolean {
        if (hasMediaControlPermission(context) || NativeYoutubeSessionAccess.connected) {
            return true
        }
        val id = occurrence.optString("occurrence")
        val session = PlaybackLease.session
        val generation = session.generation
        val request = JSONObject().put("", "begin").put("lease", id)
            .put("duration_ms", occurrence.optLong("duration_ms"))
        val pending = PendingResponse(request)
        if (PlaybackLease.pending.offer(pending)) {
            if (pending.latch.await(2_500, TimeUnit.MILLISECONDS) &&
                pending.response?.optBoolean("") == true &&
                pending.response?.optBoolean("owned") == true) {
                synchronized(session) {
                    if (generation == session.generation &&
                        Pattern.compile("").matcher(id).matches() &&
                        (session.entries.isEmpty() || session.entries == id)) {
                        session.entries = id
                        return true
                    }
                }
                return false
            }
            // The request was not confirmed: give the lease back unless the session was replaced.
            if (generation == session.generation) {
                PlaybackLease.endLease(id)
            }
        }
        return false
    }

    @JvmStatic
    fun releaseOccurrence(context: Context, occurrence: String) {
        if (hasMediaControlPermission(context)) return
        PlaybackLease.endLease(occurrence)
    }

    @JvmStatic
    fun scheduleDeadline(context: Context, deadline: Long) {
        try {
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = deadlinePendingIntent(context, true) ?: return
            alarms.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline + 2_000L, intent
            )
        } catch (_: Exception) {}
    }

    fun cancelDeadline(context: Context) {
        try {
            val intent = deadlinePendingIntent(context, false) ?: return
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(intent)
            intent.cancel()
        } catch (_: Exception) {}
    }

    fun deadlinePendingIntent(context: Context, create: Boolean): PendingIntent? {
        var flags = PendingIntent.FLAG_IMMUTABLE
        flags = flags or if (create) {
            PendingIntent.FLAG_UPDATE_CURRENT
        } else PendingIntent.FLAG_NO_CREATE
        return PendingIntent.getBroadcast(
            context, 0,
            Intent(context, NativeYoutubeDeadlineReceiver::class.java)
                .setAction("no.acme.player.NATIVE_YOUTUBE_DEADLINE"), flags
        )
    }

    @JvmStatic
    fun getMediaSessions(context: Context): List<MediaSessionBridge>? {
        val privileged = hasMediaControlPermission(context)
        if (!privileged && !NativeYoutubeSessionAccess.connected) {
            if (!PlaybackLease.isWithinGrace()) return null
            val snapshot = try { JSONObject(PlaybackLease.state) } catch (_: Exception) { return null }
            val id = snapshot.optString("identity")
            if (snapshot.optBoolean("owned") &&
                id.isNotEmpty() &&
                snapshot.optString("package") == "com.google.android.youtube.tv"
            ) {
                val current = PlaybackLease.handler
                val handler = if (current != null && current.sessionId == id &&
                    PlaybackLease.session.entries.isNotEmpty() &&
                    current.expectedLease == PlaybackLease.session.entries
                ) current else MediaSessionHandle(id,
                    PlaybackLease.session.entries
                ).also { PlaybackLease.handler = it }
                val playback = parsePlaybackState(snapshot.opt("state"), snapshot.opt("actions"),
                    snapshot.opt("position_ms"), snapshot.opt("speed"),
                    snapshot.opt("update_ms"), SystemClock.elapsedRealtime())
                val rebuilt = PlaybackState.Builder().setActions(playback.actions).setState(
                    playback.state, playback.positionMs,
                    playback.speed ?: 0f, playback.updateMs ?: 0L
                ).build()
                val changed = handler.callbackRegistry != playback
                handler.callbackRegistry = playback
                handler.state = rebuilt
                if (changed) handler.callbacks.toMap().forEach { (callback, looper) ->
                    looper.post(TaskRunner(callback, rebuilt, 7))
                }
                return listOf(handler)
            }
            return emptyList()
        }
        return try {
            val manager = context.getSystemService(Context.MEDIA_SESSION_SERVICE)
                as MediaSessionManager
            val component = if (privileged) null
            else ComponentName(context, NativeYoutubeSessionAccess::class.java)
            manager.getActiveSessions(component)
                .filter { it.packageName == "com.google.android.youtube.tv" }
                .map { MediaControllerAdapter(it) }
        } catch (_: Exception) {
            null
        }
    }

    /** Every active media session (privileged or notification-listener access), or null. */
    fun getAllSessions(context: Context): List<MediaController>? {
        val privileged = hasMediaControlPermission(context)
        if (!privileged && !NativeYoutubeSessionAccess.connected) return null
        return try {
            (context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager)
                .getActiveSessions(if (privileged) null else ComponentName(context, NativeYoutubeSessionAccess::class.java))
        } catch (_: Exception) {
            null
        }
    }

    /** Reads the GL renderer name through a throwaway pbuffer context. */
    @JvmStatic
    fun readGpuRenderer(): String {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) return ""
        val version = IntArray(2)
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) return ""
        val configs = arrayOfNulls<EGLConfig>(1)
        val configCount = IntArray(1)
        if (!EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_NONE), 0, configs, 0, 1, configCount, 0) ||
            configCount[0] == 0) return ""
        val config = configs[0] ?: return ""
        val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        if (context == EGL14.EGL_NO_CONTEXT) return ""
        val surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_NONE), 0)
        var renderer = ""
        try {
            if (surface != EGL14.EGL_NO_SURFACE &&
                EGL14.eglMakeCurrent(display, surface, surface, context)) {
                renderer = (GLES20.glGetString(GLES20.GL_RENDERER) ?: renderer).trim()
            }
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT)
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface)
            }
            EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
        }
        return renderer.take(60)
    }

    /**
     * Stacks [items] vertically between the paddings; spare container height is shared
     * evenly among the growing items. Returns the item offsets, the total and the end position.
     */
    fun layoutFlow(items: List<LayoutItem>, paddingStart: Float, paddingEnd: Float,
                   containerHeight: Float?): PositionLayout {
        require(isNonNegativeFinite(paddingStart) && isNonNegativeFinite(paddingEnd) &&
            (containerHeight == null || isNonNegativeFinite(containerHeight))) {
            "Invalid flow padding or container height"
        }
        items.forEach { item ->
            val collapsedGap = item.gapWhenPreviousEmpty
            require(isNonNegativeFinite(item.height) && isNonNegativeFinite(item.gapBefore) &&
                isNonNegativeFinite(item.afterWhenEmpty) && isNonNegativeFinite(item.minHeight) &&
                (collapsedGap == null || isNonNegativeFinite(collapsedGap))) {
                "Invalid flow item height or gap"
            }
        }
        val heights = DoubleArray(items.size) { index ->
            val item = items[index]
            maxOf(item.height, item.minHeight).toDouble() +
                if (item.contentEmpty) item.afterWhenEmpty.toDouble() else 0.0
        }
        val gaps = DoubleArray(items.size) { index ->
            val item = items[index]
            (if (index > 0 && heights[index - 1] == 0.0) item.gapWhenPreviousEmpty ?: item.gapBefore else item.gapBefore).toDouble()
        }
        var cursor = paddingStart.toDouble()
        val end = paddingEnd.toDouble()
        val contentHeight = gaps.sum() + (heights.sum() + (cursor + end))
        val naturalHeight = toFlowFloat(contentHeight)
        val growCount = items.count { it.autoBefore }
        val extra = if (containerHeight != null && growCount > 0) {
            maxOf(0.0, containerHeight - contentHeight) / growCount
        } else 0.0
        val offsets = items.indices.map { index ->
            val top = gaps[index] + (if (items[index].autoBefore) extra else 0.0) + cursor
            val offset = toFlowFloat(top)
            cursor = top + heights[index]
            offset
        }
        return PositionLayout(ArrayList(offsets), containerHeight ?: naturalHeight, toFlowFloat(cursor + end))
    }

    /**
     * Lays out a row of items: widths shrink proportionally (never below their minimum) when
     * they do not fit, then are placed either flush to the end or spread with space between.
     */
    fun layoutRow(containerWidth: Float, gap: Float, basis: List<Float>, minimums: List<Float>,
                  justification: String): Layout2 {
        require(justification == "end" || justification == "space-between") { "Invalid row justification" }
        require(containerWidth.isFinite() && containerWidth >= 0f) { "Invalid row container width" }
        require(gap.isFinite() && gap >= 0f) { "Invalid row gap" }
        require(basis.size == minimums.size) { "Row basis/minimum counts differ" }
        require(basis.all { it.isFinite() && it >= 0f } && minimums.all { it.isFinite() && it >= 0f }) {
            "Invalid row basis or minimum"
        }
        val size = basis.size
        if (size == 0) return Layout2(emptyList<Float>(), emptyList<Float>())
        val widths = DoubleArray(size) { maxOf(basis[it], minimums[it]).toDouble() }
        var right = containerWidth.toDouble()
        val spacing = gap.toDouble()
        val last = size - 1
        val gapCount = last.toDouble()
        val available = right - spacing * gapCount
        var cursor = 0.0
        if (widths.sum() > available) {
            val locked = BooleanArray(size) { basis[it] <= minimums[it] }
            do {
                var flexibleSum = 0.0
                var lockedSum = 0.0
                for (i in 0 until size) {
                    if (locked[i]) lockedSum += widths[i] else flexibleSum += basis[i].toDouble()
                }
                if (flexibleSum == 0.0) break
                val factor = ((available - lockedSum) / flexibleSum).coerceAtLeast(0.0)
                var changed = false
                for (i in 0 until size) {
                    if (!locked[i]) {
                        val scaled = basis[i] * factor
                        val minimum = minimums[i].toDouble()
                        widths[i] = maxOf(scaled, minimum)
                        if (scaled < minimum) {
                            locked[i] = true
                            changed = true
                        }
                    }
                }
            } while (changed)
        }
        val offsets = FloatArray(size)
        if (justification == "space-between") {
            val free = available - widths.sum()
            val step = spacing + if (size > 1) (if (free < 0.0) 0.0 else free) / gapCount else 0.0
            for (i in 0 until size) {
                offsets[i] = toRowFloat(cursor)
                if (i < last) cursor = widths[i] + step + cursor
            }
        } else {
            for (i in last downTo 0) {
                val start = right - widths[i]
                offsets[i] = toRowFloat(start)
                if (i > 0) right = start - spacing
            }
        }
        return Layout2(widths.map { toRowFloat(it) }, offsets.toList())
    }

    fun toFlowFloat(value: Double): Float {
        require(value.isFinite() && value >= 0.0 && value <= Float.MAX_VALUE.toDouble()) {
            "Flow geometry exceeds finite Float range"
        }
        return value.toFloat()
    }

    fun toRowFloat(value: Double): Float {
        require(value.isFinite() && value >= -Float.MAX_VALUE.toDouble() &&
            value <= Float.MAX_VALUE.toDouble()) {
            "Row geometry exceeds finite Float range"
        }
        return value.toFloat()
    }

    fun isNonNegativeFinite(value: Float): Boolean = value.isFinite() && value >= 0f

    val glideEasing = CubicBezier(0.16f, 1f, 0.3f, 1f)
    @JvmField val rampSteps = floatArrayOf(0.50f, 0.28f, 0.10f, 0.04f, 0.00f)

    val leaveEasing = CubicBezier(0.40f, 0.00f, 0.70f, 0.20f)

    val swayEasing = CubicBezier(0.65f, 0.00f, 0.35f, 1.00f)

    @JvmField val scaleSteps = floatArrayOf(0.25f, 0.70f, 0.90f, 1.00f, 1.15f)

    val fadeEasing = CubicBezier(0.33f, 0.00f, 0.20f, 1.00f)
}
}
