/*
 * Binds a scene description and a localized bundle, then splits the scene into timed windows
 * (pages of data items with durations) and draws them onto an Android Canvas. bindScene fills the
 * shared state (scene, bundle, timeSeconds, windows) and must run before any other instance
 * method, since getScene and getBundle throw until then. For each window, ensurePrepared builds a
 * Grid of top-level sprites through AssetSceneLoader and caches it in preparedWindows under that
 * map's lock. draw fits the scene to the target size and runs every layer through renderLayer,
 * which folds enter, exit and loop animation into a reused ViewState. Static helpers set up
 * stroke, fill and gradient paints and compute a layer's transformed bounds.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.Pair;
import app.layout.AssetSceneLoader;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;

public final class SceneRenderer {

    /**
     * isRtlLocale compares against these language codes after it lowercases the part of the locale
     * before the first '-'.
     */
    public static final Set rtlLanguages = SetsKt.setOf(new String[] {"ar", "fa", "ur"});
    /**
     * Matches a single character from the Arabic, Arabic Supplement, Arabic Extended-A and Arabic
     * Presentation Forms A and B blocks.
     */
    public static final Regex arabicPattern = new Regex("[\\u0600-\\u06FF\\u0750-\\u077F\\u08A0-\\u08FF\\uFB50-\\uFDFF\\uFE70-\\uFEFF]");
    public final TypefaceFactory fonts;
    public final ImageCache resources;
    /**
     * Starts as defaultPalette and is replaced only through setPalette, which also bumps
     * paletteVersion.
     */
    public ColorPalette palette;
    /**
     * Bumped on every setPalette call. applyFill compares it with a gradient's cachedIndex to
     * decide when a cached shader must be rebuilt.
     */
    public int paletteVersion;
    public final Paint workPaint;
    public SlideConfig scene;
    public LocalizedBundle bundle;
    /**
     * Local wall-clock time in seconds: UTC millis plus the zone offset, divided by 1000. It feeds
     * the visibility check and every TextFormatter built by newRenderContext.
     */
    public long timeSeconds;
    /**
     * One LayoutSpacing per time window, built by bindScene. When the list is empty, draw returns
     * without drawing.
     */
    public List windows;
    public final ArrayList layers;
    /**
     * Gate for layers marked finished. They draw only while this is above 0, and draw resets it to
     * -1 each frame.
     */
    public float progress;
    /**
     * When false, renderLayer snaps progress to 0 or 1 instead of using fractional values.
     */
    public boolean smoothProgress;
    public boolean sequenced;
    public boolean bundleSequenced;
    public boolean ready;
    public boolean stale;
    public String copyKey;
    public String footerText;
    /**
     * Maps a window index to its built Grid. Every read and write locks on this map, and
     * ensurePrepared trims it.
     */
    public final HashMap preparedWindows;
    /**
     * ALL draws every layer. TEXT draws only group layers and looping layers. NONTEXT skips
     * looping layers.
     */
    public RenderMode layerFilter;
    /**
     * Consulted only in TEXT mode. When it accepts a layer, it writes per-layer alpha, offset and
     * scale adjustments into glyphMetrics.
     */
    public ItemFilter textMetrics;
    public boolean glideEnabled;
    public boolean glideTextOnly;
    public boolean invalidated;
    public final ViewTransform scratchMetrics;
    public final ViewTransform glyphMetrics;
    /**
     * Sorted [threshold, line-height] pairs read from the bundle's frame.script.arabic_line
     * entries in bindScene.
     */
    public List arabicLines;
    public int currentIndex;
    /**
     * Uniform fit factor from the last draw call: the smaller of the width and height ratios.
     */
    public float scale;
    public float elapsedTime;
    /**
     * draw sets this to 1e9 so that exit transitions timed from the end stay far in the future.
     */
    public float endTime;
    public boolean looping;
    public boolean liveClock;
    /**
     * When true, an enter transition starts at its endAt value, if it has one, instead of its
     * delta.
     */
    public boolean mirrored;
    /**
     * Scratch state shared by all renderLayer calls and reset at the start of each one, so no
     * result outlives a single layer.
     */
    public final ViewState frameState;
    public boolean wholeScenePrepared;
    /**
     * Sorted [threshold, scale] pairs read from frame.script.arabic_scale in bindScene.
     */
    public List arabicScales;
    public final Paint fillPaint;
    public final RectF boundsA;
    public final RectF boundsB;

    static {
        // reading the slot names makes sure ColorPalette is initialised first
        Object entries = ColorPalette.SLOT_NAMES;
        // Slot names paired with packed colour ints. These make up the palette used before any
        // setPalette call.
        Pair[] colorEntries;
        colorEntries = new Pair[] {
                new Pair("bg", -16051680),
                new Pair("bg2", -15656146),
                new Pair("surface", -15326662),
                new Pair("surface2", -14865334),
                new Pair("ink", -788741),
                new Pair("ink_muted", -6641470),
                new Pair("accent", -12724540),
                new Pair("accent2", -8610561),
                new Pair("highlight", -14249),
                new Pair("line", -14009764),
                new Pair("ok", -11870592),
                new Pair("warn", -290244)
        };
        Map colorMap = MapsKt.mapOf(colorEntries);

        // Assigned here, ahead of the textual declaration below; Java allows a static block to
        // assign a later-declared static final field.
        defaultPalette = new ColorPalette(colorMap);
    }
    public static final ColorPalette defaultPalette;

    /**
     * Sets defaults only. windows and the two arabic lists share the empty list until bindScene
     * replaces them, and progress starts at -1 so finished layers stay hidden.
     */
    public SceneRenderer(TypefaceFactory fonts, ImageCache resources) {
        List arrayList = EmptyList.INSTANCE;
        paletteVersion = 1;
        this.fonts = fonts;
        this.resources = resources;
        palette = defaultPalette;
        // Flag 6 is filter-bitmap plus dither.
        workPaint = new Paint(6);
        windows = arrayList;
        layers = new ArrayList();
        progress = -1.0f;
        smoothProgress = true;
        copyKey = "";
        preparedWindows = new HashMap();
        layerFilter = RenderMode.ALL;
        scratchMetrics = new ViewTransform();
        glyphMetrics = new ViewTransform();
        arabicScales = arrayList;
        arabicLines = arrayList;
        frameState = new ViewState();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boundsA = new RectF();
        boundsB = new RectF();
    }

    /**
     * Throws UninitializedPropertyAccessException until bindScene has set the bundle. The helper
     * always throws, so the following throw is never reached.
     */
    public final LocalizedBundle getBundle() {
        LocalizedBundle localizedBundle = bundle;
        if (localizedBundle != null) {
            return localizedBundle;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bundle");
        throw null;
    }

    /**
     * Same contract as getBundle: it throws until bindScene has stored a scene.
     */
    public final SlideConfig getScene() {
        SlideConfig configSlide = scene;
        if (configSlide != null) {
            return configSlide;
        }
        Intrinsics.throwUninitializedPropertyAccessException("scene");
        throw null;
    }

    /**
     * Parameters: l is an explicit time in seconds, z sets looping, string2 overrides the copy
     * key, string3 is the footer/item key, f overrides every window's duration, clock selects the
     * live clock, integer pins a 1-based page and integer2 overrides the items per page. Later
     * steps depend on scene, bundle and timeSeconds being stored first.
     */
    public final void bindScene(SlideConfig scene, LocalizedBundle localizedBundle, Long l, boolean z, String string2, String string3, Float f, boolean clock, Integer integer, Integer integer2) {
        List list;
        this.looping = z;
        this.wholeScenePrepared = false;
        this.stale = false;
        this.liveClock = clock;
        String key = string2;
        // Without an explicit copy key, this falls back to the scene's copy_key, then its name,
        // then the empty string.
        if (string2 == null) {
            JsonValue jsonValue = scene.source;
            key = jsonValue.get("copy_key").asString(jsonValue.get("name").asString(""));
        }
        this.copyKey = key;
        this.footerText = string3;
        this.scene = scene;
        this.bundle = localizedBundle;
        this.bundleSequenced = localizedBundle.sequenced;

        // Each entry is a two-element array. A missing first value defaults to 0, and a missing
        // second value defaults to 1.0 for scales and 1.15 for line heights.
        JsonValue sf = localizedBundle.json.get("frame").get("script");
        Iterable scales = sf.get("arabic_scale").asList();
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(scales, 10));
        Iterator iterator = scales.iterator();
        while (iterator.hasNext()) {
            JsonValue jsonValue2 = (JsonValue) iterator.next();
            arrayList.add(new Pair(Float.valueOf((float) jsonValue2.at(0).asDouble(0.0f)), Float.valueOf((float) jsonValue2.at(1).asDouble(1.0f))));
        }
        this.arabicScales = CollectionsKt.sortedWith(arrayList, new SortComparator(2));
        Iterable lines = sf.get("arabic_line").asList();
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(lines, 10));
        Iterator iterator2 = lines.iterator();
        while (iterator2.hasNext()) {
            JsonValue jsonValue3 = (JsonValue) iterator2.next();
            arrayList2.add(new Pair(Float.valueOf((float) jsonValue3.at(0).asDouble(0.0f)), Float.valueOf((float) jsonValue3.at(1).asDouble(1.15f))));
        }
        this.arabicLines = CollectionsKt.sortedWith(arrayList2, new SortComparator(3));

        long millis;
        // Time precedence: live clock, then the explicit l, then the bundle's now, then device
        // time in the default zone. For example, 1,000,000 ms with a 3,600,000 ms offset gives
        // 4,600 seconds.
        if (clock) {
            millis = currentClockSeconds();
        } else {
            if (l != null) {
                millis = l.longValue();
            } else {
                Long l2 = localizedBundle.now;
                millis = l2 != null ? l2.longValue()
                        : (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000L;
            }
        }
        this.timeSeconds = millis;
        // Grids built for the previous binding are dropped, so the next ensurePrepared call builds
        // them from the new scene.
        this.preparedWindows.clear();

        // Built after timeSeconds is set, so the visibility check and item lookups use the new
        // time.
        TextFormatter ctx = newRenderContext();
        long mills = ctx.timeSeconds;
        boolean visible = AppUtils.isActive(scene.showFrom, scene.showUntil, mills);
        List elements = scene.elements;
        int maxItems = scene.maxItemsPerPage;
        String driver = scene.kindBinding;
        String mode = scene.mode;
        // A scene outside its showFrom/showUntil span gets no windows, and draw then returns
        // immediately.
        if (!visible) {
            list = EmptyList.INSTANCE;
        } else {
            float baseMs = scene.baseMs;
            float b3 = scene.maxMs;
            float b2 = scene.minMs;
            // Single mode: one window per item whose key matches the footer text, or per item when
            // there is no footer text. With 3 items and no footer, that gives windows 0, 1 and 2,
            // each with itemCount 1 and pageCount 1.
            if (Intrinsics.areEqual(mode, "single")) {
                List items = ctx.itemsFor(driver);
                String key2 = ctx.footerText;
                IntRange b = CollectionsKt.getIndices(items);
                ArrayList arrayList5 = new ArrayList();
                IntIterator localIterator = b.iterator();
                while (localIterator.hasNext()) {
                    Object next = localIterator.next();
                    int intValue = ((Number) next).intValue();
                    if (key2 == null || ((JsonValue) items.get(intValue)).matches("key", "", key2)) {
                        arrayList5.add(next);
                    }
                }
                float entry = 0.0f * 0 + baseMs;
                // Clamps baseMs to [minMs, maxMs]. If minMs exceeds maxMs, the result is maxMs
                // because min is applied last.
                float res = Math.min(b3, Math.max(b2, entry));

                int size = arrayList5.size();
                ArrayList arrayList9 = new ArrayList(size);
                for (int i4 = 0; i4 < size; i4++) {
                    int intValue = ((Number) arrayList5.get(i4)).intValue();
                    arrayList9.add(new LayoutSpacing(i4, 0, 1, intValue, 1, res));
                }

                list = arrayList9;
            } else if (Intrinsics.areEqual(mode, "list")) {
                int size = ctx.itemsFor(driver).size();
                int capacity;
                JsonValue layout = scene.findRepeatElement(elements);
                if (layout != null) {
                    Pair layoutPair = PlayerUtil.pickLayoutForCount(layout, size);
                    capacity = PlayerUtil.countItemsForLayout((String) layoutPair.getFirst(), (JsonValue) layoutPair.getSecond());
                } else {
                    capacity = Integer.MAX_VALUE;
                }

                int perPage = Math.min(maxItems, capacity);
                // With no limit from either maxItems or the layout, all items go on one page. The
                // max(1, …) keeps the step from being 0 before it is used as a divisor.
                int step = perPage == Integer.MAX_VALUE ? Math.max(1, size) : Math.max(1, perPage);
                int pages = 1;
                // Example: 7 items with 3 per page give ceil(7/3) = 3 pages. With 0 items there is
                // still one page, holding no items.
                if (size > 0) {
                    pages = (int) Math.ceil((double) size / Math.max(1, step));
                }
                ArrayList arrayList6 = new ArrayList(pages);

                for (int i2 = 0; i2 < pages; i2++) {
                    int pageSize = Math.max(1, step);
                    int pageCount = 1;
                    if (size > 0) {
                        pageCount = (int) Math.ceil((double) size / Math.max(1, pageSize));
                    }
                    // Recomputes the same page count, so coerceIn only guards the start index.
                    // Page 2 with 3 per page starts at item 6.
                    int i7 = RangesKt.coerceIn(i2, 0, pageCount - 1) * pageSize;
                    IntRange intRange = RangesKt.until(i7, Math.min(size, i7 + pageSize));
                    // The range is end-exclusive: for 7 items, page 2 is 6 until 7, so count is 1.
                    int count = size == 0 ? 0 : intRange.getLast() - intRange.getFirst() + 1;

                    JsonValue spot = scene.findRepeatElement(elements);
                    // Spotlight timing applies only when the repeat element has a spotlight
                    // object.
                    if (spot == null || !(spot.get("spotlight").value instanceof Map)) {
                        spot = null;
                    }

                    float groupedMs;
                    // Spotlight windows last count × per_item_ms plus totalDuration, clamped. For
                    // example, 3 items at the default 2200 ms plus a 500 ms delay give 7100 ms
                    // before the clamp.
                    if (spot != null && count > 0) {
                        float delay = AppUtils.totalDuration(scene, spot, count);
                        float singleMs = (float) spot.get("spotlight").get("per_item_ms").asDouble(2200.0f);
                        groupedMs = Math.min(b3, Math.max(b2, (float) count * singleMs + delay));
                    } else {
                        // Without a spotlight, a page lasts perItemMs × count + baseMs, clamped to
                        // [minMs, maxMs].
                        float perItem = scene.perItemMs;
                        groupedMs = Math.min(b3, Math.max(b2, perItem * (float) count + baseMs));
                    }

                    arrayList6.add(new LayoutSpacing(i2, i2, pages, intRange.getFirst(), count, groupedMs));
                }

                list = arrayList6;
            } else {
                // Any other mode gets one window with no items, lasting baseMs clamped.
                float sum = 0.0f * 0 + baseMs;
                float entry = Math.min(b3, Math.max(b2, sum));
                LayoutSpacing cache = new LayoutSpacing(0, 0, 1, 0, 0, entry);
                list = CollectionsKt.listOf(cache);
            }
        }

        // A fixed duration replaces every window's duration but keeps its index, page and item
        // range.
        if (f != null) {
            ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator iterator7 = list.iterator();
            while (iterator7.hasNext()) {
                LayoutSpacing t = (LayoutSpacing) iterator7.next();
                result.add(new LayoutSpacing(t.index, t.page, t.pageCount, t.itemStart, t.itemCount, f));
            }
            list = result;
        }
        this.windows = list;

        // Pins one 1-based page and replaces all windows with it. For example, 7 items, 3 per page
        // and page 5 give 3 pages; 5 − 1 = 4 is coerced to page 2, which starts at item 6 with
        // limit min(3, 1) = 1.
        if (integer != null && integer >= 1 && Intrinsics.areEqual(mode, "list") && !this.windows.isEmpty()) {

            TextFormatter textFormatter = newRenderContext();
            int itemsCount = textFormatter.itemsFor(driver).size();
            int perPage;

            int pageSelected;
            // An explicit per-page count wins over the layout-derived one. Values below 1 are
            // raised to 1 further down.
            if (integer2 != null) {
                perPage = integer2;
            } else {
                int availableLayoutItems = Integer.MAX_VALUE;
                JsonValue firstChild = scene.findRepeatElement(elements);
                if (firstChild != null) {
                    Pair f4 = PlayerUtil.pickLayoutForCount(firstChild, itemsCount);
                    availableLayoutItems = PlayerUtil.countItemsForLayout((String) f4.getFirst(), (JsonValue) f4.getSecond());
                }
                int minimum = Math.min(maxItems, availableLayoutItems);
                perPage = minimum == Integer.MAX_VALUE ? Math.max(1, itemsCount) : Math.max(1, minimum);
            }

            if (perPage < 1) {
                pageSelected = 1;
            } else {
                pageSelected = perPage;
            }
            int divisor = itemsCount <= 0 ? 1 : (int) Math.ceil((double) itemsCount / Math.max(1, pageSelected));
            int selectedPage = RangesKt.coerceIn(integer - 1, 0, divisor - 1);
            int startIndex = selectedPage * pageSelected;
            // With no items, there is one page, start 0 and limit 0.
            int limit = itemsCount == 0 ? 0 : Math.min(pageSelected, itemsCount - startIndex);
            // Without a fixed duration, the pinned window reuses the duration of the first
            // computed window.
            float duration = f != null ? f : ((LayoutSpacing) this.windows.get(0)).durationMs;
            LayoutSpacing cache2 = new LayoutSpacing(0, selectedPage, divisor, startIndex, limit, duration);
            this.windows = CollectionsKt.listOf(cache2);
        }

    }

    /**
     * Returns a new TextFormatter on every call. It is seeded with the bound bundle, time, kind
     * binding and driver, then given this renderer's copy key, footer text and the palette's
     * light-background flag.
     */
    public final TextFormatter newRenderContext() {

        LocalizedBundle localizedBundle = this.getBundle();
        long vTime = this.timeSeconds;
        SlideConfig sef = this.getScene();
        SlideConfig dsf = this.getScene();
        String ttf = sef.kindBinding;
        JsonValue driver = dsf.driver;

        TextFormatter format = new TextFormatter(localizedBundle, vTime, ttf, driver);
        String s = this.copyKey;
        format.copyKey = s;
        format.footerText = this.footerText;
        ColorPalette paletteThat = this.palette;
        boolean mix = paletteThat.isLightBackground();
        format.lightBackground = mix;
        return format;
    }

    /**
     * Example: "ar-EG" gives "ar", which is in the set. A locale with no '-' is checked whole.
     */
    public static final boolean isRtlLocale(SceneRenderer renderer) {
        String locale = renderer.getBundle().locale;
        String language = StringsKt.substringBefore(locale, '-', locale).toLowerCase(Locale.ROOT);
        return rtlLanguages.contains(language);
    }

    /**
     * Returns a solid spec when the value parses as a colour, and a gradient when it is an object
     * with at least two stops. Otherwise, including when the value is absent, it returns null. z
     * mirrors the gradient horizontally.
     */
    public static final GradientSpec createGradient(SceneRenderer renderer, JsonValue jsonValue, boolean z) {
        GradientSpec gradientSidec = null;
        if (jsonValue.isPresent()) {
            SlotWeight parseAsset = PlayerUtil.parseAsset(jsonValue);
            if (parseAsset != null) {
                List arrayList = EmptyList.INSTANCE;
                float[] fArr = new float[0];
                gradientSidec = new GradientSpec(renderer, parseAsset, false, 0.0f, arrayList, fArr, 0.0f, 0.0f, 0.0f);
            } else if (jsonValue.value instanceof Map && jsonValue.get("stops").size() >= 2) {
                Iterable stops = jsonValue.get("stops").asList();
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(stops, 10));
                Iterator iterator = stops.iterator();
                while (iterator.hasNext()) {
                    JsonValue jsonValue3 = (JsonValue) iterator.next();
                    SlotWeight fra = PlayerUtil.parseAsset(jsonValue3.get("c"));
                    // A stop whose colour can't be parsed falls back to the ink slot at weight
                    // 1.0.
                    if (fra == null) fra = new SlotWeight("ink", 1.0f);
                    arrayList2.add(fra);
                }
                int epl = arrayList2.size();
                float[] fArr2 = new float[epl];
                for (int iVar2 = 0; iVar2 < epl; iVar2++) {
                    JsonValue atField = jsonValue.get("stops").at(iVar2).get("at");
                    // Stops without an "at" value are spaced evenly: with 3 stops, the defaults
                    // are 0, 0.5 and 1. Every position is clamped to [0, 1].
                    fArr2[iVar2] = RangesKt.coerceIn((float) atField.asDouble(iVar2 / (epl - 1.0f)), 0.0f, 1.0f);
                }
                // stop positions never go backwards
                for (int iVar4 = 1; iVar4 < epl; iVar4++) {
                    // For example, positions [0.2, 0.1, 0.8] become [0.2, 0.2, 0.8].
                    float current = fArr2[iVar4];
                    float previous = fArr2[iVar4 - 1];
                    if (current < previous) {
                        fArr2[iVar4] = previous;
                    }
                }

                boolean typeResult = jsonValue.matches("type", "linear", "radial");
                float angleResult = (float) jsonValue.get("angle").asDouble(90.0f);
                // Mirroring reflects the angle as 180 − angle, so 30 becomes 150 and the default
                // 90 stays 90. It reflects the centre x as 1 − cx, so 0.2 becomes 0.8; cy is not
                // mirrored.
                float localAngle = z ? 180.0f - angleResult : angleResult;
                JsonValue cxField = jsonValue.get("cx");
                double half = 0.5f;
                float cxResult = (float) cxField.asDouble(half);
                float localCx = z ? 1.0f - cxResult : cxResult;
                float cyInitial = (float) jsonValue.get("cy").asDouble(half);
                float localR = (float) jsonValue.get("r").asDouble(0.7f);

                gradientSidec = new GradientSpec(renderer, null, typeResult, localAngle, arrayList2, fArr2, localCx, cyInitial, localR);
            }
        }
        return gradientSidec;
    }

    /**
     * Resets the paint first, so shaders or effects from earlier use don't carry over. The colour
     * is resolved from the effect's slot against the renderer's current palette at alpha f.
     */
    public static final void applyStroke(SceneRenderer renderer, Paint paint, Effect effect, float f) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(effect.width);
        paint.setColor(effect.slot.computeSlotIndex(renderer.palette, f));
        paint.setPathEffect(effect.dashEffect);
        paint.setStrokeCap(effect.round ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * i and i2 are the target size in pixels, f is the elapsed time in ms, and z skips layers
     * flagged reversed. Only window 0's grid is drawn, and it is built on demand.
     */
    public final void draw(Canvas canvas, int i, int i2, float f, boolean z) {
        if (windows.isEmpty()) {
            return;
        }
        Grid client;
        // The lock is held only for the lookup. ensurePrepared takes the lock itself while it
        // builds.
        synchronized (preparedWindows) {
            client = (Grid) preparedWindows.get(0);
        }
        if (client == null) {
            this.ensurePrepared(0);
            synchronized (preparedWindows) {
                client = (Grid) preparedWindows.get(0);
            }
        }
        float f2 = i;
        float f3 = f2 / this.getScene().canvasWidth;
        float f4 = i2;
        // Uniform fit: a 1000×1000 target showing a 1280×720 scene gives min(0.78125, 1.389) =
        // 0.78125, and the translate below then centres it with a y offset of (1000 − 562.5)/2 =
        // 218.75.
        float min = Math.min(f3, f4 / this.getScene().canvasHeight);
        this.scale = min;

        JsonValue frameEnter = this.getScene().source.get("frame_enter");
        // The whole frame fades in over frame_enter.dur_ms, 600 ms by default. At f = 150 ms, the
        // opacity factor is 0.25.
        float dur = (frameEnter.value instanceof Map)
                ? (float) frameEnter.get("dur_ms").asDouble(600.0f)
                : 600.0f;

        float f5 = (dur > 0.0f) ? RangesKt.coerceIn(f / dur, 0.0f, 1.0f) : 1.0f;
        // At time 0 or earlier, nothing is drawn.
        if (f5 <= 0.0f) {
            return;
        }

        int iVar = canvas.save();
        canvas.translate(
                (f2 - this.getScene().canvasWidth * min) / 2.0f,
                (f4 - this.getScene().canvasHeight * min) / 2.0f
        );
        canvas.scale(min, min);
        // With endTime at 1e9, an exit without an explicit start begins at 1e9 minus its duration,
        // so it doesn't show during normal playback.
        this.endTime = 1.0E9f;
        this.elapsedTime = f;
        this.progress = -1f;

        // Flags 56 include bit 8, so drawLayer passes a scale of 1.0 and zero offsets for every
        // top-level layer.
        for (Object row : client.rows) {
            Sprite Layer = (Sprite) row;
            if (z && Layer.reversed) continue;
            drawLayer(this, Layer, canvas, f5, 0.0f, 56);
        }
        canvas.restoreToCount(iVar);

    }

    /**
     * f multiplies opacity, f2 multiplies scale, and f3/f4 offset the layer. The enter, exit and
     * loop animations are combined into frameState before the transform, clip and draw are
     * applied.
     */
    public final void renderLayer(Sprite spriteLayer,
                                  Canvas canvas,
                                  float f,
                                  float f2,
                                  float f3,
                                  float f4) {

        // Group layers pass the TEXT filter even when they are not looping.
        boolean group = spriteLayer instanceof FilterGroup || spriteLayer instanceof StaggeredGroupLayer;
        if (this.layerFilter == RenderMode.TEXT && !group && !spriteLayer.looping) {
            return;
        }
        if (this.layerFilter == RenderMode.NONTEXT && spriteLayer.looping) {
            return;
        }

        float f5 = 1.0f;
        float f6 = 0.0f;
        float f7 = 0.0f;
        float f11 = 1.0f;
        // In TEXT mode, an accepted looping layer is skipped if glyphMetrics is enabled. Otherwise
        // glyphMetrics supplies an alpha factor (scaleX), offsets and a scale factor (scaleY) for
        // it.
        if (this.layerFilter == RenderMode.TEXT && spriteLayer.looping) {
            ItemFilter itemFilter = this.textMetrics;
            if (itemFilter != null) {
                int index = this.currentIndex;
                AnimationStep2 animation = spriteLayer.strokePaint;
                if (itemFilter.accept(index, false, animation, glyphMetrics)) {
                    if (glyphMetrics.enabled) return;
                    f5 = glyphMetrics.scaleX;
                    f6 = glyphMetrics.offsetX;
                    f7 = glyphMetrics.offsetY;
                    f11 = glyphMetrics.scaleY;
                }
            }

            // With glide on, layers without an enter animation have their alpha eased in over the
            // first 420 ms of elapsed time.
            if (this.glideEnabled && spriteLayer.fillPaint == null) {
                float v33 = PlayerUtil.progressBetween(this.elapsedTime, 0.0f, 420.0f);
                f5 *= PlayerUtil.applyEasing("glide", v33);
            }
        }

        float f8 = 1.0f;
        // Finished layers follow the renderer's progress value. In non-smooth mode, 0.6 snaps to 0
        // and hides the layer, while 1.0 or more shows it fully.
        if (spriteLayer.finished) {
            f8 = this.progress;
            if (f8 <= 0.0f) return;

            if (!this.smoothProgress) {
                if (f8 >= 1.0f) f8 = 1.0f; else f8 = 0.0f;
            }
            if (f8 <= 0.0f) return;
        }
        float v4 = this.elapsedTime;
        float v7 = spriteLayer.rotation;
        AnimationStep2 enter = spriteLayer.fillPaint;
        AnimationStep2 exit = spriteLayer.strokePaint;
        float v10 = this.endTime;
        LoopSpec loopSpec = spriteLayer.animation;
        boolean z = spriteLayer.active;
        boolean mirror = this.mirrored;
        ViewState s = frameState;
        s.reset();

        done:
        {
            float f15;
            // The enter transition starts at its delay (or endAt when mirrored) plus the layer's
            // rotation value. For example, delay 200, rotation 100 and length 400 hide the layer
            // before 300 ms, animate it until 700 ms, and set f15 to 700.
            if (enter != null) {
                float f9 = enter.delta;
                if (mirror) {
                    Float mirroredDelay = enter.endAt;
                    if (mirroredDelay != null) {
                        f9 = mirroredDelay;
                    }
                }
                float f10 = f9 + v7;
                float duration = enter.pivot;
                f15 = f10 + duration;
                if (v4 < f10) {
                    s.visible = false;
                    break done;
                }
                PlayerUtil.applyTransition(enter, PlayerUtil.stepProgress(v4, f10, duration), z, s);
            } else {
                f15 = 0.0f;
            }
            // Without an explicit start, the exit runs over the last `duration` ms before endTime.
            // Once its reversed progress reaches 0, the layer is hidden.
            if (exit != null) {
                float duration = exit.pivot;
                Float f12 = exit.startAt;
                float exitStart;
                if (f12 != null) {
                    exitStart = f12;
                    // a negative start counts back from the end
                    if (exitStart < 0.0f) {
                        // For example, a start of −500 with endTime 5000 begins the exit at 4500.
                        exitStart += v10;
                    }
                } else {
                    exitStart = v10 - duration;
                }
                if (v4 >= exitStart) {
                    float v15 = 1.0f - PlayerUtil.stepProgress(v4, exitStart, duration);
                    if (v15 <= 0.0f) {
                        s.visible = false;
                        break done;
                    }
                    PlayerUtil.applyTransition(exit, v15, z, s);
                }
            }
            // Ken Burns effect: over the override or endTime, a sine-eased progress moves scale
            // from startScale to endScale and pan from panX/panY to 0. The active flag mirrors
            // panX. With scales 1 and 1.1 at progress 0.5, scale is 1.05.
            if (loopSpec != null && Intrinsics.areEqual(loopSpec.kind, "kenburns")) {
                float override = loopSpec.durationOverride;
                if (override > 0.0f) {
                    v10 = override;
                }
                float segmentProgress;
                if (v10 > 0.0f) {
                    segmentProgress = PlayerUtil.applyEasing("sine", RangesKt.coerceIn((v4 - v7) / v10, 0.0f, 1.0f));
                } else {
                    segmentProgress = 1.0f;
                }
                float scaleNow = s.scaleY;
                float endScale = loopSpec.endScale;
                float startScale = loopSpec.startScale;
                s.scaleY = ((endScale - startScale) * segmentProgress + startScale) * scaleNow;
                float translateX = s.translateX;
                float panX = loopSpec.panX;
                float f18 = 1.0f - segmentProgress;
                s.translateX = (z ? -panX : panX) * f18 + translateX;
                float translateY = s.translateY;
                s.translateY = loopSpec.panY * f18 + translateY;
            } else if (loopSpec != null && v4 >= f15) {
                float time2 = 0.5f - (float) Math.cos((v4 - f15) / loopSpec.period % 1.0f * 6.283185307179586) * 0.5f;
                boolean glow = Intrinsics.areEqual(loopSpec.kind, "glow_pulse");
                float amplitude = loopSpec.amplitude;
                if (glow) {
                    // glow_pulse dims the alpha factor by up to amplitude × 8. Other kinds swing
                    // scale between 1 − amplitude and 1 + amplitude.
                    s.scaleX = (1.0f - amplitude * 8.0f * time2) * s.scaleX;
                } else {
                    s.scaleY = ((time2 * 2.0f - 1.0f) * amplitude + 1.0f) * s.scaleY;
                }
            }
        }

        if (!s.visible) {
            return;
        }
        // Final opacity combines the layer's own factor, the caller's opacity, the animation,
        // progress and glide or glyph alpha. Below 0.003, which is under one step on a 0–255 alpha
        // scale, the layer is skipped.
        float alpha = spriteLayer.scaleX * f * s.scaleX * f8 * f5;
        if (alpha <= 0.003f) {
            return;
        }
        float dx = s.translateX + f3 + f6;
        float dy = s.translateY + f4 + f7;
        float drawScale = s.scaleY * spriteLayer.scaleY * f2 * f11;
        float reveal = s.alpha;
        int revealEdge = s.layer;
        float effectAmount = s.zoom;
        int savedState = canvas.save();
        canvas.translate(spriteLayer.posX + dx, spriteLayer.posY + dy);
        // startAlpha and endAlpha act as pivot coordinates and default to the layer's centre. The
        // layer's alpha field is a rotation in degrees around that pivot.
        if (drawScale != 1.0f || spriteLayer.alpha != 0.0f) {
            Float startAlpha = spriteLayer.startAlpha;
            float v28 = startAlpha != null ? startAlpha : spriteLayer.width / 2.0f;
            Float endAlpha = spriteLayer.endAlpha;
            float v27 = endAlpha != null ? endAlpha : spriteLayer.height / 2.0f;

            canvas.translate(v28, v27);
            if (spriteLayer.alpha != 0.0f) {
                canvas.rotate(spriteLayer.alpha);
            }
            canvas.scale(drawScale, drawScale);
            canvas.translate(-v28, -v27);
        }
        // partial reveal: 0 from the left, 1 from the right, 2 from the top, otherwise from the bottom
        if (revealEdge >= 0 && reveal < 1.0f) {
            // For example, reveal 0.25 from the left on a 200-wide layer clips to x 0–50.
            if (revealEdge == 0) {
                canvas.clipRect(0.0f, 0.0f, spriteLayer.width * reveal, spriteLayer.height);
            } else if (revealEdge == 1) {
                float width = spriteLayer.width;
                canvas.clipRect((1.0f - reveal) * width, 0.0f, width, spriteLayer.height);
            } else if (revealEdge == 2) {
                canvas.clipRect(0.0f, 0.0f, spriteLayer.width, spriteLayer.height * reveal);
            } else {
                float height = spriteLayer.height;
                canvas.clipRect(0.0f, (1.0f - reveal) * height, spriteLayer.width, height);
            }
        } else if (spriteLayer.dirty) {
            canvas.clipRect(0.0f, 0.0f, spriteLayer.width, spriteLayer.height);
        }
        spriteLayer.draw(canvas, alpha, effectAmount);
        canvas.restoreToCount(savedState);
    }

    /**
     * Builds the top-level sprites for one window. The context carries the page index and count,
     * and in single mode also the window's item (null if itemStart is out of range). Elements for
     * which buildNode returns null are left out.
     */
    public final Grid prepareWindow(LayoutSpacing v0) {
        TextFormatter ctx = newRenderContext();
        ctx.page = v0.page;
        ctx.pageCount = v0.pageCount;
        if (Intrinsics.areEqual(getScene().mode, "single")) {
            ctx.item = (JsonValue) CollectionsKt.getOrNull(ctx.itemsFor(getScene().kindBinding), v0.itemStart);
        }
        AssetSceneLoader loader = new AssetSceneLoader();
        loader.config = this;
        loader.cacheDir = ctx;
        loader.basePath = v0;
        ArrayList arrayList = new ArrayList();
        Iterator iterator = getScene().elements.iterator();
        while (iterator.hasNext()) {
            JsonValue jsonValue = (JsonValue) iterator.next();
            SlideConfig configSlide = getScene();
            SlideConfig configSlide2 = getScene();
            Sprite Layer = loader.buildNode(configSlide.canvasWidth, configSlide2.canvasHeight, 0.0f, jsonValue, false, false);
            if (Layer != null) {
                arrayList.add(Layer);
            }
        }
        // flag top-level layers that cover the whole canvas
        Iterator iterator2 = arrayList.iterator();
        while (iterator2.hasNext()) {
            Sprite Layer = (Sprite) iterator2.next();
            boolean covers;
            // Only level-0 layers are checked. One at (0, 0) and at least the canvas size gets
            // paused set to true, while one at (10, 0) does not.
            if (Layer.level == 0) {
                float posX = Layer.posX;
                float posY = Layer.posY;
                float width = Layer.width;
                float height = Layer.height;
                SlideConfig configSlide = getScene();
                SlideConfig configSlide2 = getScene();
                covers = posX <= 0.0f && posY <= 0.0f && width >= configSlide.canvasWidth && height >= configSlide2.canvasHeight;
            } else {
                covers = false;
            }
            Layer.paused = covers;
        }
        return new Grid(arrayList, v0.durationMs);
    }

    /**
     * Throws IllegalArgumentException unless sequenced is set. The nested ensurePrepared call
     * re-enters the same monitor, which Java allows. The result is false when stale has been set.
     */
    public final boolean prepareWhole() {
        synchronized (this.preparedWindows) {
            if (!this.sequenced) {
                throw new IllegalArgumentException("whole-scene preparation requires a sequenced engine".toString());
            }
            else {
                this.wholeScenePrepared = true;
                ensurePrepared(0);
                return !this.stale;
            }

        }
    }

    /**
     * Builds window i inside the lock, so two callers never build the same index twice. An index
     * outside windows makes List.get throw.
     */
    public final void ensurePrepared(int i) {
        synchronized (this.preparedWindows) {
            if (!this.preparedWindows.containsKey(Integer.valueOf(i))) {
                HashMap hashMap = this.preparedWindows;
                Integer valueOf = Integer.valueOf(i);
                Grid in = this.prepareWindow((LayoutSpacing) this.windows.get(i));
                hashMap.put(valueOf, in);
            }
        }
        // keep only this window and the next one once more than three are cached
        synchronized (this.preparedWindows) {
            HashMap hashMap2 = this.preparedWindows;
            // For example, with cached windows {0, 1, 2, 3} and i = 2, windows 0 and 1 are
            // removed, leaving 2 and 3.
            if (hashMap2.size() > 3) {
                Iterable keys = hashMap2.keySet();
                ArrayList arrayList = new ArrayList();
                for (Object key : keys) {
                    Integer num = (Integer) key;
                    if ((num == null || num.intValue() != i) && (num == null || num.intValue() != i + 1)) {
                        arrayList.add(key);
                    }
                }
                Iterator iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    HashMap hashMap3 = this.preparedWindows;
                    hashMap3.remove((Integer) iterator.next());
                }
            }
        }
    }

    public final void clearCache() {
        synchronized (this.preparedWindows) {
            this.preparedWindows.clear();
        }
    }

    /**
     * Joins frame.info_film, the label's value and its title with " · ", dropping empty parts. For
     * example, "Film", 3 and the name "Intro" give "Film · 3 · Intro". The title comes from the
     * label key lookup, or falls back to the name when that is empty. A null label leaves only
     * info_film.
     */
    public final void updateInfoLine(TitledLabel titledLabel) {
        LocalizedBundle localizedBundle = this.getBundle();
        JsonValue jsonValue = localizedBundle.json.get("frame");
        String Title = "";
        String s2 = jsonValue.get("info_film").asString("");

        if (titledLabel != null) {

            String LabelKey = titledLabel.label;

            if (LabelKey.length() != 0) Title = localizedBundle.getLabel(LabelKey);
            String shownTitle = Title.length() == 0 ? titledLabel.name : Title;

            String[] strings = { s2, String.valueOf(titledLabel.value), shownTitle };
            Iterable v3 = CollectionsKt.listOf(strings);
            ArrayList tags = new ArrayList();
            for (Object tag : v3) {
                if (((String) tag).length() > 0) {
                    tags.add(tag);
                }
            }
            s2 = CollectionsKt.joinToString(tags, " \u00b7 ", "", "", -1, "...", null);

        }

        // An unchanged line is left as is. A new line is stored, and lastSampleTime is reset to −1
        // on every entry in layers.
        if (Intrinsics.areEqual(this.getBundle().lists.get("frame.info_line"), s2)) {
            return;
        }
        this.getBundle().lists.put("frame.info_line", s2);
        Iterator iterator = this.layers.iterator();
        while (iterator.hasNext()) {
            ((LyricsRenderer) iterator.next()).lastSampleTime = -1L;
        }
    }

    /**
     * Bumping the version makes applyFill rebuild gradient shaders. Grids are dropped only when
     * the light/dark background flag flips, since newRenderContext passes that flag into the
     * context the grids were built with.
     */
    public final void setPalette(ColorPalette palette) {
        boolean z = this.palette.isLightBackground() != palette.isLightBackground();
        this.palette = palette;
        this.paletteVersion++;
        if (z) {
            this.clearCache();
        }

    }

    /**
     * An empty or missing live.clock_timezone uses the device zone. TimeZone.getTimeZone maps
     * unknown ids to GMT.
     */
    public final long currentClockSeconds() {
        String string = getBundle().json.get("live").get("clock_timezone").asStringOrNull();
        TimeZone timeZone = (string == null || string.isEmpty()) ? TimeZone.getDefault() : TimeZone.getTimeZone(string);
        long currentTimeMillis = System.currentTimeMillis();
        return ((currentTimeMillis + timeZone.getOffset(currentTimeMillis)) / 1000);
    }

    /**
     * A solid slot sets the colour directly at the given alpha. A gradient uses the spec's cached
     * shader, rebuilt when its size or palette version no longer matches. The colour is white so
     * the shader's colours show unchanged, and alpha 0.5 becomes 127.
     */
    public static final void applyFill(SceneRenderer renderer, Paint paint, GradientSpec gradientSpec, float width,
                                       float height, float alpha) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        SceneRenderer owner = gradientSpec.layer;
        SlotWeight slot = gradientSpec.colorSource;
        if (slot != null) {
            paint.setShader(null);

            ColorPalette colorPallet = owner.palette;

            paint.setColor(slot.computeSlotIndex(colorPallet, alpha));
        } else {
            // rebuild the shader when the size or the owner's palette changed
            if (gradientSpec.shader == null || gradientSpec.cachedIndex != owner.paletteVersion || gradientSpec.cachedWidth != width || gradientSpec.cachedHeight != height) {

                Shader shader = gradientSpec.createShader(width, height, gradientSpec.resolveColors());
                gradientSpec.shader = shader;

                gradientSpec.cachedIndex = owner.paletteVersion;
                gradientSpec.cachedWidth = width;
                gradientSpec.cachedHeight = height;

            }

            paint.setColor(-1);
            paint.setShader(gradientSpec.shader);
            paint.setAlpha(RangesKt.coerceIn((int) (alpha * 255.0f), 0, 255));
        }
    }

    /**
     * Bit 8 in flags replaces f with 1.0. Offsets are always 0.
     */
    public static void drawLayer(SceneRenderer renderer, Sprite layer, Canvas canvas, float opacity, float f, int flags) {

        float v4 = (flags & 8) != 0 ? 1.0f : f;
        renderer.renderLayer(layer, canvas, opacity, v4, 0.0f, 0.0f);
    }

    /**
     * Computes the layer's content rectangle in local coordinates, with extra room for strokes,
     * fill offsets or padding, then maps it through the layer's static position, rotation and
     * scale. Animation state is not included.
     */
    public static RectF layerBounds(Sprite Layer) {
        RectF v0;
        boolean v1 = Layer instanceof FilterGroup;
        if (v1) v0 = new RectF();
        else if (Layer instanceof PathRevealDrawable) {
            PathRevealDrawable var11 = (PathRevealDrawable) Layer;
            v0 = new RectF();
            var11.path.computeBounds(v0, true);

            Effect s = var11.stroke;
            if (s != null) {
                float v5 = -s.width / 2.0f;
                v0.inset(v5, v5);
            }

        } else if (Layer instanceof RoundedShapeDrawable) {
            RoundedShapeDrawable Layer2 = (RoundedShapeDrawable) Layer;

            if (Layer2.bypassCache) {
                v0 = new RectF();

                Layer2.fillPath.computeBounds(v0, true);
            } else {
                float Layer3 = Layer.width;
                float v4 = Layer.height;
                v0 = new RectF(0.0f, 0.0f, Layer3, v4);
            }

        } else {
            v0 = new RectF(0.0f, 0.0f, Layer.width, Layer.height);
        }
        if (v1) {
            // Starting from an empty rect, RectF.union takes the first non-empty child rect as is.
            // Dirty groups are then cut to their own size.
            Iterator var12 = ((FilterGroup) Layer).children.iterator();
            while (var12.hasNext()) {
                Sprite next = (Sprite) var12.next();
                RectF v3 = SceneRenderer.layerBounds(next);
                v0.union(v3);
            }
            if (Layer.dirty) {
                v0.intersect(0.0f, 0.0f, Layer.width, Layer.height);
            }
        } else if (Layer instanceof RoundedShapeDrawable) {
            RoundedShapeDrawable Layer3 = (RoundedShapeDrawable) Layer;

            FillParams r = Layer3.fill;
            if (r != null) {
                float offsetX = r.offsetX;
                float v6 = r.spread;
                float v9 = r.offsetY;
                // Grows the rect to cover the fill offset plus its spread on every side.
                v0.union(offsetX - v6, v9 - v6, Layer.width + offsetX + v6, Layer.height + v9 + v6);
            }
            Effect s = Layer3.border;
            if (s != null) {
                float v5 = -s.width / 2.0f;
                v0.inset(v5, v5);
            }
        } else if (Layer instanceof LineWipe) {
            LineWipe Layer8 = (LineWipe) Layer;

            float v5 = -Layer8.effect.width / 2.0f;
            v0.inset(v5, v5);

        } else if (Layer instanceof LyricsRenderer) {

            // Text-like layers get a 2-unit margin on each side.
            v0.inset(-2f, -2f);
        }

        Float startAlpha = Layer.startAlpha;
        float pivotX = startAlpha != null ? startAlpha : Layer.width / 2.0f;
        Float endAlpha = Layer.endAlpha;
        float pivotY = endAlpha != null ? endAlpha : Layer.height / 2.0f;

        Matrix matrix = new Matrix();
        matrix.setTranslate(Layer.posX, Layer.posY);
        matrix.preTranslate(pivotX, pivotY);
        matrix.preRotate(Layer.alpha);
        // Both axes use scaleY, matching the uniform drawScale used in renderLayer.
        matrix.preScale(Layer.scaleY, Layer.scaleY);
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.mapRect(v0);
        return v0;
    }

    /**
     * Returns null unless the value is an object with a parseable colour. Width defaults to 2, and
     * a dash list such as [6, 4] becomes a DashPathEffect with phase 0.
     */
    public static Effect parseStroke(JsonValue jsonValue, boolean z) {
        DashPathEffect dashPathEffects = null;
        if (!(jsonValue.value instanceof Map)) {
            return null;
        }
        SlotWeight parseAsset = PlayerUtil.parseAsset(jsonValue.get("c"));
        if (parseAsset == null) {
            return null;
        }

        float finalScale = (float) jsonValue.get("w").asDouble(2.0f);

        Iterable epl = jsonValue.get("dash").asList();
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(epl, 10));
        Iterator iterator2 = epl.iterator();
        while (iterator2.hasNext()) {
            JsonValue jsonValue3 = (JsonValue) iterator2.next();
            arrayList.add(Float.valueOf((float) jsonValue3.asDouble(0.0f)));
        }
        // fewer than two intervals means a solid line
        if (arrayList.size() < 2) {
            arrayList = null;
        }

        if (arrayList != null) {
            float[] floatArray = new float[arrayList.size()];

            Iterator iterator3 = arrayList.iterator();
            int ix = 0;
            while (iterator3.hasNext()) {
                Object obj2 = iterator3.next();
                floatArray[ix] = ((Number) obj2).floatValue();
                ++ix;
            }
            dashPathEffects = new DashPathEffect(floatArray, 0.0f);
        }
        // The cap defaults to round when z is true and to butt otherwise. Only the value "round"
        // gives a round cap.
        boolean round = Intrinsics.areEqual(jsonValue.get("cap").asString(z ? "round" : "butt"), "round");

        Effect stroke = new Effect(parseAsset, finalScale, dashPathEffects, round);
        return stroke;
    }

    /**
     * Mask bit 8 forces looping off and bit 128 forces the live clock off, so i = 136 clears both.
     * The copy key, footer, duration and page arguments are all passed as null.
     */
    public static void bind(SceneRenderer sceneRenderer, SlideConfig slideConfig, LocalizedBundle localizedBundle, Long l, boolean z, boolean z2, int i) {
        boolean z3 = (i & 8) != 0 ? false : z;
        boolean z4 = (i & 128) != 0 ? false : z2;
        sceneRenderer.bindScene(slideConfig, localizedBundle, l, z3, null, null, null, z4, null, null);
    }
}
