/*
 * Builds and serves a cyclic playlist for an on-screen overlay. reload() stamps the start time,
 * expands each enabled scene of the content snapshot into one step per selected language with its
 * own duration, sums those durations into cycleMs, picks a palette, and, when motion allows, calls
 * buildSequencer() to set up a timeline and a TransitionRenderer. The RenderHost methods then hand
 * out SceneRenderers that are built on first use and kept in per-purpose maps, each guarded by its
 * own lock. setTitle pushes palette changes to every cached renderer and the sequencer, and
 * releaseAll empties all of them. reload() must run before the index-based getters, because they
 * read units and the timeline it fills.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Paint;

import kotlin.Triple;
import kotlin.Result.Failure;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

// Turns the content snapshot into an ordered, cyclic list of steps (one scene in one language, with an
// on-screen duration) and hosts the cached scene renderers that draw them. With motion enabled it also
// builds a shared timeline and a transition sequencer over it.
public final class ScenePlaylist implements RenderHost {
    /**
     * Start anchor in seconds, set by reload() from the parsed now override or from local
     * wall-clock time (UTC milliseconds plus the default zone offset); every renderer is bound
     * with it.
     */
    public long startTimeSec;
    /**
     * Total of all step durations in ms, recomputed at the end of the step-building part of
     * reload().
     */
    public float cycleMs;
    /**
     * Set only by buildSequencer(), and set back to null when that call throws inside reload();
     * remains null when motion is off or the timeline ends up with no segments.
     */
    public TransitionRenderer sequencer;
    /**
     * Written by buildSequencer() just before the sequencer is built from it; indexAt,
     * getIntegration, getSceneKey, prewarmAnimations and getLayer(String, int) treat null as "no
     * motion" and return a neutral value.
     */
    public CyclicTimeline timeline;
    public volatile float zoom;
    /**
     * Earliest future epoch-ms moment at which a scene's availability changes, or null when there
     * is none; computed in buildSequencer().
     */
    public volatile Long nextChangeMs;
    public final Context context;
    public final TemplateParams conf;
    public final Logger log;
    public final DataSource content;
    public final ImageCache bitmapCache;
    public final Lazy lazyMeasure;
    public final Lazy lazyLayout;
    public final Lazy lazyFontSet;
    /**
     * PlaybackRequest steps in playback order; the step index used by the RenderHost methods is
     * the position in this list.
     */
    public final ArrayList units;
    /**
     * Renderer and lookup caches: bundles by language, scene configs by scene key, page renderers
     * by step index, frame renderers by language, palettes by name, tile renderers by
     * "slot|language". Each map is used as its own lock.
     */
    public final HashMap bundleCache;
    public final HashMap sourceCache;
    public final HashMap pageCache;
    public final HashMap frameCache;
    public final HashMap paletteCache;
    /**
     * Starts as the default palette, so renderers built before the first setTitle still get
     * colours.
     */
    public ColorPalette palette;
    public final HashMap tileCache;

    public ScenePlaylist(Context c, TemplateParams conf, Logger log, DataSource source) {
        // Only the data source is checked here; the other constructor arguments are stored as
        // given.
        Intrinsics.checkNotNullParameter(source, "content");
        this.context = c;
        this.conf = conf;
        this.log = log;
        this.content = source;

        // One image cache is shared by every renderer that this playlist creates, and releaseAll()
        // evicts its memory part.
        this.bitmapCache = new ImageCache(c, 1024, 24 * 1024 * 1024, source.getLabel());
        // The three lazies run on first access; getSurface() forces lazyFontSet, so the font set
        // is built the first time any renderer is created.
        this.lazyMeasure = LazyKt.lazy(new ValueLoader(this, 0));
        this.lazyLayout = LazyKt.lazy(new ValueLoader(this, 3));
        this.lazyFontSet = LazyKt.lazy(new ValueLoader(this, 1));
        this.units = new ArrayList();
        this.bundleCache = new HashMap();
        this.sourceCache = new HashMap();
        this.pageCache = new HashMap();
        this.frameCache = new HashMap();
        this.paletteCache = new HashMap();
        this.palette = SceneRenderer.defaultPalette;
        this.tileCache = new HashMap();
    }

    @Override // app.overlay.RenderHost
    public TypefaceFactory getSurface() {
        // Every SceneRenderer here is constructed with this lazily built value as its first
        // argument.
        return (TypefaceFactory) this.lazyFontSet.getValue();
    }

    // Page renderer for a playlist step, created on first use and cached by step index.
    @Override // app.overlay.RenderHost
    public SceneRenderer getLayer(int slideIdx) {
        SceneRenderer result;
        // The pageCache lock is held while selectSceneBy and loadBundle take the sourceCache and
        // bundleCache locks, so those two must never call back into code that locks pageCache.
        synchronized (this.pageCache) {
            Map cache = this.pageCache;
            Integer cacheKey = slideIdx;
            Object cached = cache.get(cacheKey);
            if (cached == null) {
                // The index is not wrapped here; an index outside 0..size-1 throws from
                // ArrayList.get.
                Object item = this.units.get(slideIdx);
                Intrinsics.checkNotNullExpressionValue(item, "get(...)");
                PlaybackRequest pl = (PlaybackRequest) item;

                SceneRenderer sceneRenderer = new SceneRenderer(getSurface(), this.bitmapCache);
                sceneRenderer.setPalette(this.palette);
                SlideConfig scene = selectSceneBy(pl.sceneKey);
                LocalizedBundle bundle = loadBundle(pl.lang);
                Long start = this.startTimeSec;
                String copyOverride = this.conf.copyKey;
                // A configured copy key overrides the step's own params.copy_key for every step;
                // the team member key below follows the same rule with
                // params.driver.team_member_key.
                String copyKey = copyOverride == null ? pl.params.get("copy_key").asStringOrNull() : copyOverride;
                String memberOverride = this.conf.teamMemberKey;
                String memberKey = memberOverride == null
                        ? pl.params.get("driver").get("team_member_key").asStringOrNull()
                        : memberOverride;
                // The step's duration in ms is handed to the renderer as its on-screen time.
                Float duration = pl.ratio;
                // True when no fixed "now" is configured, telling the renderer to follow the
                // system clock instead of a frozen instant.
                boolean systemClock = this.conf.nowOverride == null;
                JsonValue pageJson = pl.params.get("page");
                // page and page_size are passed only when present in params, truncated to int;
                // when absent, null is passed so the renderer applies its own paging.
                if (!pageJson.exists()) {
                    pageJson = null;
                }
                Integer page;
                if (pageJson != null) {
                    page = (int) pageJson.asDouble(1);
                } else {
                    page = null;
                }
                JsonValue pageSizeJson = pl.params.get("page_size");
                if (!pageSizeJson.exists()) {
                    pageSizeJson = null;
                }
                sceneRenderer.bindScene(scene, bundle, start, false, copyKey, memberKey, duration, systemClock, page,
                        pageSizeJson != null ? Integer.valueOf((int) pageSizeJson.asDouble(1)) : null);
                // A renderer with no windows is logged under its "key/lang" label but still
                // cached, so the lookup and the log happen once per step.
                if (sceneRenderer.windows.isEmpty()) {
                    this.log.log("no units " + getLabel(slideIdx));
                }

                cache.put(cacheKey, sceneRenderer);
                cached = sceneRenderer;
            }
            result = (SceneRenderer) cached;
        }
        return result;
    }

    @Override // app.overlay.RenderHost
    public ColorPalette getPalette() {
        return this.palette;
    }

    @Override // app.overlay.RenderHost
    public ImageCache getAnimator() {
        return this.bitmapCache;
    }

    @Override // app.overlay.RenderHost
    public float getScale(int i2) {
        // The step's duration in ms; reload() sums these same values into cycleMs.
        return ((PlaybackRequest) this.units.get(i2)).ratio;
    }

    // Keeps only the pages of the given step and the one after it.
    @Override // app.overlay.RenderHost
    public void setSize(int cur, int nxt) {
        synchronized (this.pageCache) {
            Set keys = this.pageCache.keySet();
            Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
            // The keys are copied to a list first because entries are removed from the map inside
            // the loop.
            for (Integer k : (List<Integer>) CollectionsKt.toList(keys)) {
                if (k == null || k.intValue() != nxt) {
                    // The successor wraps around, e.g. with 4 steps and nxt = 3 the kept keys are
                    // 3 and 0; every other page renderer has its cache cleared and is dropped, and
                    // getLayer rebuilds it when it is needed again.
                    int following = (nxt + 1) % this.units.size();
                    if (k == null || k.intValue() != following) {
                        SceneRenderer removed = (SceneRenderer) this.pageCache.remove(k);
                        if (removed != null) {
                            removed.clearCache();
                        }
                    }
                }
            }
        }
    }

    // Selects the named palette (falling back to the default one) and applies it to every renderer.
    @Override // app.overlay.RenderHost
    public void setTitle(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        Object entry;
        // The lookup is wrapped in a try so that any exception from findSlot becomes a Result
        // Failure instead of escaping.
        try {
            HashMap cache = this.paletteCache;
            Object cached = cache.get(name);
            if (cached == null) {
                // The looked-up palette is stored under its name, so a name is fetched from the
                // data source once unless the result was null.
                cached = this.content.findSlot(name);
                cache.put(name, cached);
            }
            entry = (ColorPalette) cached;
        } catch (Throwable th) {
            entry = new Failure(th);
        }
        Throwable logErr;
        // On failure the error is logged with the palette name and the default palette is used
        // instead, so a bad name never leaves the overlay without colours.
        if (entry instanceof Failure) {
            logErr = ((Failure) entry).exception;
        } else {
            logErr = null;
        }
        if (logErr != null) {
            this.log.log("palette " + name + ": " + logErr);
            entry = SceneRenderer.defaultPalette;
        }
        // The field is set before the renderers are updated, so any renderer created meanwhile by
        // getLayer/getLayerAt also picks up the new palette.
        this.palette = (ColorPalette) entry;
        // Each cache is locked on its own in turn, never nested, while its renderers are
        // recoloured.
        synchronized (this.pageCache) {
            for (SceneRenderer renderer : (Collection<SceneRenderer>) this.pageCache.values()) {
                renderer.setPalette(this.palette);
            }
        }
        synchronized (this.tileCache) {
            for (SceneRenderer renderer : (Collection<SceneRenderer>) this.tileCache.values()) {
                renderer.setPalette(this.palette);
            }
        }
        synchronized (this.frameCache) {
            for (SceneRenderer renderer : (Collection<SceneRenderer>) this.frameCache.values()) {
                renderer.setPalette(this.palette);
            }
        }
        // The sequencer copies the palette at construction, so it has to be updated here as well.
        TransitionRenderer seq = this.sequencer;
        if (seq != null) {
            ColorPalette p = this.palette;
            Intrinsics.checkNotNullParameter(p, "<set-?>");
            seq.palette = p;
        }
    }

    @Override // app.overlay.RenderHost
    public void setAlpha(int i2) {
        // The index wraps for values past the end, e.g. 7 with 5 steps prepares step 2; the frame
        // renderer for the step's language is prepared first, then the page renderer, each only
        // when it has windows.
        int idx = i2 % this.units.size();
        SceneRenderer cur = getLayerAt(idx);
        if (cur != null && !cur.windows.isEmpty()) {
            cur.ensurePrepared(0);
        }
        SceneRenderer page = getLayer(idx);
        if (!page.windows.isEmpty()) {
            page.ensurePrepared(0);
        }
    }

    @Override // app.overlay.RenderHost
    public int getMetric(int i2) {
        return 0;
    }

    @Override // app.overlay.RenderHost
    public int getCount() {
        return this.units.size();
    }

    // Frame renderer for a step's language; only when frames are enabled and the catalogue is not empty.
    @Override // app.overlay.RenderHost
    public SceneRenderer getLayerAt(int i2) {
        // Frames are turned off by configuration, or there is nothing to frame when the template
        // catalogue is empty.
        if (!this.conf.framesEnabled) {
            return null;
        }
        TemplateProvider provider = this.content instanceof TemplateProvider ? (TemplateProvider) this.content : null;
        if (provider != null && provider.hasEmptyCatalogue()) {
            return null;
        }
        // Frame renderers are per language, so all steps sharing a language reuse one renderer;
        // the map is the same one that buildLanguagePage fills.
        String lang = ((PlaybackRequest) this.units.get(i2)).lang;
        SceneRenderer result;
        synchronized (this.frameCache) {
            Object cached = this.frameCache.get(lang);
            if (cached == null) {
                SceneRenderer sceneRenderer = new SceneRenderer(getSurface(), this.bitmapCache);
                cached = sceneRenderer;
                sceneRenderer.setPalette(this.palette);
                // Binds the "FRAME" scene with the language's bundle, the start anchor and the
                // system-clock flag.
                SceneRenderer.bind(sceneRenderer, selectSceneBy("FRAME"), loadBundle(lang), this.startTimeSec,
                        true, this.conf.nowOverride == null, 880);
                this.frameCache.put(lang, cached);
            }
            result = (SceneRenderer) cached;
        }
        return result;
    }

    @Override // app.overlay.RenderHost
    public String getLabel(int i2) {
        PlaybackRequest it = (PlaybackRequest) this.units.get(i2);
        // Label of the form "playlistKey/lang", used in log lines such as the empty-page warning.
        return it.plKey + "/" + it.lang;
    }

    public final LocalizedBundle loadBundle(String lang) {
        LocalizedBundle result;
        synchronized (this.bundleCache) {
            HashMap cache = this.bundleCache;
            Object cached = cache.get(lang);
            if (cached == null) {
                // Loaded once per language; the adjustments below are written into the cached
                // bundle's lists, so they apply to every later user of that bundle.
                LocalizedBundle bundle = this.content.findTrack(lang);
                cached = bundle;
                String override = this.conf.langStyle;
                if (override != null) {
                    // A configured language style replaces the bundle's frame.lang_style entry.
                    bundle.lists.put("frame.lang_style", override);
                }
                // When frame.revision_prefix is missing or equals "NV", the list entry is rebuilt:
                // the pattern is run on the constant "2.0.9", finds no "1.0.x" match, and the
                // fallback gives "NV 2.0.9".
                if (Intrinsics.areEqual(bundle.json.get("frame").get("revision_prefix").asString("NV"), "NV")) {
                    HashMap lists = bundle.lists;
                    MatchResult match = new Regex("1\\.0\\.(\\d+)").find("2.0.9", 0);
                    String revision;
                    if (match == null || (revision = match.getGroupValues().get(1)) == null) {
                        revision = "2.0.9";
                    }
                    lists.put("frame.revision_prefix", "NV ".concat(revision));
                }
                cache.put(lang, cached);
            }
            result = (LocalizedBundle) cached;
        }
        return result;
    }

    // Index of the timeline segment an instant (ms) falls in, after wrapping it into the cycle.
    public final int indexAt(float timeMs) {
        // Without a timeline every instant maps to segment 0.
        CyclicTimeline it = this.timeline;
        int i = 0;
        if (it == null) {
            return 0;
        }
        float wrapMs = it.wrapTime(timeMs);
        List segments = it.segments;
        int size = segments.size();
        int idx = 0;
        // The last segment whose start is at or before the wrapped time wins, e.g. starts 0, 5000,
        // 12000 and a wrapped time of 7000 give index 1; if no start qualifies, 0 is returned.
        for (; i < size; i++) {
            if (((SceneSpec) segments.get(i)).offsetX <= wrapMs) {
                idx = i;
            }
        }
        return idx;
    }

    // Integration content of the slot, or null.
    public final PlaybackItem getIntegration(int slotIdx) {
        CyclicTimeline it = this.timeline;
        if (it == null) {
            return null;
        }
        List segments = it.segments;
        int n = segments.size();
        if (n == 0) {
            return null;
        }
        // floorMod wraps both ways, e.g. slot -1 with 3 segments reads segment 2, and slot 4 reads
        // segment 1.
        return ((SceneSpec) segments.get(Math.floorMod(slotIdx, n))).animation;
    }

    // Key of the slot's segment, or "" when there is none.
    public final String getSceneKey(int slotIdx) {
        String str;
        List segments;
        SceneSpec segment;
        CyclicTimeline it = this.timeline;
        // Unlike getIntegration, the slot is not wrapped; a negative or too-large index gives "".
        return (it == null || (segments = it.segments) == null
                || (segment = (SceneSpec) CollectionsKt.getOrNull(segments, slotIdx)) == null
                || (str = segment.key) == null) ? "" : str;
    }

    public final SceneRenderer buildLanguagePage(String lang) {
        Intrinsics.checkNotNullParameter(lang, "lang");
        // Shares frameCache with getLayerAt but skips the empty-catalogue check, so a frame
        // renderer can still be built by language while that check is in effect.
        if (!this.conf.framesEnabled) {
            return null;
        }
        SceneRenderer result;
        synchronized (this.frameCache) {
            Object cached = this.frameCache.get(lang);
            if (cached == null) {
                SceneRenderer sceneRenderer = new SceneRenderer(getSurface(), this.bitmapCache);
                cached = sceneRenderer;
                sceneRenderer.setPalette(this.palette);
                SceneRenderer.bind(sceneRenderer, selectSceneBy("FRAME"), loadBundle(lang), this.startTimeSec,
                        true, this.conf.nowOverride == null, 880);
                this.frameCache.put(lang, cached);
            }
            result = (SceneRenderer) cached;
        }
        return result;
    }

    public final void reload() {
        TemplateParams conf = this.conf;
        String nowField = conf.nowOverride;
        Long parsed;
        long anchor;
        // A parseable now override pins the clock; otherwise local time is used, e.g. a UTC+2 zone
        // adds 7200 s to the epoch seconds.
        if (nowField != null && (parsed = TimeParser.parse(nowField)) != null) {
            anchor = parsed;
        } else {
            anchor = (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis()))
                    / 1000L;
        }
        this.startTimeSec = anchor;
        DataSource content = this.content;
        JsonValue contentData = content.getSnapshot();
        HashSet known = new HashSet<>();
        // Steps are appended to units in snapshot scene order and, inside a scene, in the order of
        // its languages list.
        Iterator sceneIter = contentData.get("scenes").asList().iterator();
        String configuredLang = conf.language;
        boolean singleLanguage = conf.singleLanguage;
        ArrayList subset = conf.sceneFilter;
        while (sceneIter.hasNext()) {
            JsonValue sc = (JsonValue) sceneIter.next();
            // Scenes without an enabled field count as enabled; scenes carrying integration
            // content are left to the motion timeline and get no step here.
            if (sc.get("enabled").asBoolean(true) && !sc.get("integration").exists()) {
                String key = sc.get("key").asString("");
                String sceneKey = sc.get("scene_key").asString("");
                // Both identifiers of every enabled non-integration scene are recorded before the
                // filter is applied, so a filtered-out scene still counts as known below.
                known.add(key);
                known.add(sceneKey);
                // A configured filter keeps a scene if it names either its key or its scene_key.
                if (subset != null && !subset.contains(key) && !subset.contains(sceneKey)) {
                    continue;
                }
                Iterable timelineEntries = sc.get("language_timeline").asList();
                Iterable languageValues = sc.get("languages").asList();
                ArrayList languages = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(languageValues, 10));
                for (JsonValue t : (Iterable<JsonValue>) languageValues) {
                    languages.add(t.asString(""));
                }
                ArrayList selected = new ArrayList<>();
                for (Object element : languages) {
                    String l = (String) element;
                    // In single-language mode only the configured language is kept; otherwise
                    // every listed language gets a step.
                    if (!singleLanguage || Intrinsics.areEqual(l, configuredLang)) {
                        selected.add(element);
                    }
                }
                for (String lang : (ArrayList<String>) selected) {
                    // Position of this language in the scene's languages list (its first
                    // occurrence, or -1); only position 0 earns the first-language extra time.
                    Iterator langIter = sc.get("languages").asList().iterator();
                    int index = 0;
                    while (true) {
                        if (!langIter.hasNext()) {
                            index = -1;
                            break;
                        }
                        if (Intrinsics.areEqual(((JsonValue) langIter.next()).asString(""), lang)) {
                            break;
                        }
                        index++;
                    }
                    // The first language_timeline entry whose lang equals this language supplies
                    // an optional explicit duration.
                    Iterator entryIter = timelineEntries.iterator();
                    Object found;
                    do {
                        if (!entryIter.hasNext()) {
                            found = null;
                            break;
                        }
                        found = entryIter.next();
                    } while (!((JsonValue) found).matches("lang", "", lang));
                    JsonValue le = (JsonValue) found;
                    float extraMs = 0.0F;
                    float dur;
                    resolved: {
                        // an explicit positive timeline duration wins over the per-language default
                        if (le != null) {
                            float entryMs = (float) le.get("dur_ms").asDouble(0.0F);
                            if (entryMs > 0.0F) {
                                dur = entryMs;
                                break resolved;
                            }
                        }
                        // Default is seconds_per_language (8 when absent) times 1000, plus for the
                        // first language the scene's first_language_extra_ms, else the snapshot's
                        // first_extra_ms, else 2500: e.g. 8 s gives 10500 ms for the first
                        // language and 8000 ms for the others.
                        float baseMs = (float) sc.get("seconds_per_language").asDouble(8.0F) * 1000.0F;
                        if (index == 0) {
                            extraMs = (float) sc.get("first_language_extra_ms")
                                    .asDouble((float) contentData.get("first_extra_ms").asDouble(2500.0F));
                        }
                        dur = baseMs + extraMs;
                    }
                    JsonValue prm = sc.get("params");
                    // The frame and queue are hidden only when show_frame/show_queue are present
                    // and false; an absent field keeps them shown.
                    boolean hideFrame = sc.get("show_frame").exists() && !sc.get("show_frame").asBoolean(true);
                    boolean hideQueue = sc.get("show_queue").exists() && !sc.get("show_queue").asBoolean(true);
                    JsonValue gJson = sc.get("info");
                    TitledLabel titledLabel;
                    // An info object becomes a label built from its label, n and name fields;
                    // anything else gives none.
                    if (gJson.value instanceof Map) {
                        int n = (int) gJson.get("n").asDouble(0);
                        String title = gJson.get("label").asString("");
                        String body = gJson.get("name").asString("");
                        titledLabel = new TitledLabel(title, n, body);
                    } else {
                        titledLabel = null;
                    }
                    // Each step records the scene key, scene_key, language, params, duration and
                    // display flags.
                    this.units.add(new PlaybackRequest(key, sceneKey, lang, prm, dur, hideFrame, hideQueue, titledLabel));
                }
            }
        }
        // requested scenes that the snapshot does not know still get a plain step
        if (subset != null) {
            // Filter entries that match no enabled scene are collected in filter order.
            ArrayList missing = new ArrayList<>();
            Iterator subsetIter = subset.iterator();
            while (subsetIter.hasNext()) {
                Object element = subsetIter.next();
                if (!known.contains((String) element)) {
                    missing.add(element);
                }
            }
            for (String id : (ArrayList<String>) missing) {
                String lang = singleLanguage ? configuredLang : "es";
                JsonValue piJson = new JsonValue(null);
                // Each unknown entry gets a 12000 ms step using the entry as both keys, with empty
                // params, in the configured language when in single-language mode and in "es"
                // otherwise.
                this.units.add(new PlaybackRequest(id, id, lang, piJson, 12000.0F, false, false, null));
            }
        }

        // With no steps and an empty template catalogue, a single "FRAME" step in the snapshot's
        // first language ("en" when none) keeps the playlist from being empty.
        if (this.units.isEmpty()) {
            TemplateProvider host = content instanceof TemplateProvider ? (TemplateProvider) content : null;
            if (host != null && host.hasEmptyCatalogue()) {
                String lang = contentData.get("languages").at(0).asString("en");
                JsonValue piJson = new JsonValue(null);
                this.units.add(new PlaybackRequest("catalogue-empty", "FRAME", lang, piJson, 12000.0F, false, false, null));
            }
        }
        // The cycle is the plain sum, e.g. steps of 10500, 8000 and 12000 ms give cycleMs = 30500.
        double sum = 0.0;
        for (PlaybackRequest it : (ArrayList<PlaybackRequest>) this.units) {
            sum += (double) it.ratio;
        }
        this.cycleMs = (float) sum;
        String paletteName = conf.paletteName;
        // Unless the palette is fixed, the data source's version string, when non-null, replaces
        // the configured palette name.
        if (!conf.fixedPalette) {
            String v = content.getVersion();
            if (v != null) {
                paletteName = v;
            }
        }
        // The palette is chosen before buildSequencer so the new TransitionRenderer is constructed
        // with it.
        setTitle(paletteName);
        try {
            // An empty catalogue skips motion entirely, leaving only the plain steps.
            TemplateProvider host = content instanceof TemplateProvider ? (TemplateProvider) content : null;
            if (host == null || !host.hasEmptyCatalogue()) {
                buildSequencer(contentData);
            }
        } catch (Throwable sequencerFailure) {
            this.log.log("motion: not used: " + sequencerFailure);
            this.sequencer = null;
            this.timeline = null;
        }
        // Logs the font metrics at size 100 for five family and flag combinations, using one Paint
        // as a probe; it only writes to the log.
        Paint probe = new Paint();
        Triple[] combos = new Triple[5];
        Boolean no = Boolean.FALSE;
        combos[0] = new Triple("display", no, no);
        combos[1] = new Triple("body", no, no);
        combos[2] = new Triple("serif", no, no);
        Boolean yes = Boolean.TRUE;
        combos[3] = new Triple("serif", no, yes);
        combos[4] = new Triple("body", yes, no);
        for (Triple combo : (List<Triple>) ArraysKt.asList(combos)) {
            String family = (String) combo.getFirst();
            boolean ar = (Boolean) combo.getSecond();
            boolean ital = (Boolean) combo.getThird();
            probe.setTypeface(TypefaceFactory.getTypefaceDefault(getSurface(), family, 400, ar, 100.0F, ital, 96));
            probe.setTextSize(100.0F);
            Paint.FontMetrics m = probe.getFontMetrics();
            this.log.log("fontmetrics " + family + " ar=" + ar + " italic=" + ital + " ascent=" + m.ascent
                    + " descent=" + m.descent + " top=" + m.top + " bottom=" + m.bottom + " leading=" + m.leading);
        }
        int n2 = this.units.size();
        long cycle = (long) this.cycleMs;
        ArrayList keys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.units, 10));
        for (PlaybackRequest it : (ArrayList<PlaybackRequest>) this.units) {
            keys.add(it.plKey);
        }
        // Distinct playlist keys are joined with commas for the summary line, which also reports
        // step count, cycle length, clock source and whether the sequencer is in use.
        String playlists = CollectionsKt.joinToString(CollectionsKt.distinct(keys), ",", "", "", -1, "...", null);
        String nowOverride = conf.nowOverride;
        String nowTxt = nowOverride == null ? "system" : nowOverride;
        String modeTxt = this.sequencer != null ? "sequencer" : "steps";
        this.log.log("init playlist=" + conf.playlist + " steps=" + n2 + " cycle_ms=" + cycle + " scenes=" + playlists
                + " now=" + nowTxt + " motion=" + modeTxt);
    }

    // Builds the motion timeline and its sequencer (motion level 2 and up, no scene filter, all languages).
    public final void buildSequencer(JsonValue contentData) {
        JsonValue motion = contentData.get("motion");
        double one = 1;
        // motion defaults to 1 when absent, so the timeline is built only when the snapshot asks
        // for level 2 or higher.
        if ((int) motion.asDouble(one) >= 2) {
            TemplateParams conf = this.conf;
            // A scene filter or single-language mode also disables the timeline, since the
            // timeline covers every scene and language.
            if (conf.sceneFilter == null && !conf.singleLanguage) {
                LookupFunction lookupFunction = new LookupFunction(this, 1);
                LookupFunction lookupFunction2 = new LookupFunction(this, 2);
                long now = System.currentTimeMillis();
                ArrayList segments = new ArrayList<>();
                boolean backlog = false;
                // Unlike reload(), integration scenes are included here; each enabled scene
                // becomes one segment or marks the timeline as having gaps.
                for (JsonValue sc : (List<JsonValue>) contentData.get("scenes").asList()) {
                    if (!sc.get("enabled").exists() || sc.get("enabled").asBoolean(true)) {
                        PlaybackItem motionItem = PlayerUtil.parseContent(sc.get("integration"));
                        skipped: {
                            // integration content outside its window or not yet cached is skipped
                            if (motionItem != null) {
                                // Integration content is skipped before its start time, at or
                                // after its end time, and whenever its detail URL is null or not
                                // yet in the image cache.
                                Long startsAt = motionItem.startAt;
                                if (startsAt != null && now < startsAt) {
                                    break skipped;
                                }
                                Long endsAt = motionItem.endAt;
                                if (endsAt != null && now >= endsAt) {
                                    break skipped;
                                }
                                String url = motionItem.detail;
                                if ((url != null ? this.bitmapCache.getCached(url) : null) == null) {
                                    break skipped;
                                }
                            }
                            PendingCallback rep0 = PlayerUtil.parseFiReport(sc);
                            Long until;
                            // A scene whose report has a completion time that has already passed
                            // is skipped; no report, or no completion time, keeps it.
                            if (rep0 == null || (until = (Long) rep0.onComplete) == null || now < until) {
                                String sceneKey = sc.get("scene_key").asString("");
                                float defaultMs;
                                if (motionItem != null) {
                                    defaultMs = 0.0F;
                                } else {
                                    // Integration segments have 0 here; other scenes take the
                                    // number that lookupFunction returns for their scene key.
                                    defaultMs = ((Number) lookupFunction.invoke(sceneKey)).floatValue();
                                }
                                JsonValue startJson = sc.get("start_ms");
                                double zero = 0.0F;
                                float startMs = (float) startJson.asDouble(zero);
                                float durMs = (float) sc.get("dur_ms").asDouble(zero);
                                Iterable timelineEntries = sc.get("language_timeline").asList();
                                ArrayList entries = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(timelineEntries, 10));
                                for (JsonValue le : (Iterable<JsonValue>) timelineEntries) {
                                    String langCode = le.get("lang").asString("");
                                    float langStart = (float) le.get("start_ms").asDouble(zero);
                                    entries.add(new LangSetting(langCode, langStart));
                                }
                                List layers;
                                // Each language_timeline entry becomes a layer with its own
                                // start_ms; without entries a single layer uses the first listed
                                // language at the scene's start_ms, so the layer list is never
                                // empty.
                                if (!entries.isEmpty()) {
                                    layers = entries;
                                } else {
                                    String firstLang = sc.get("languages").at(0).asString("");
                                    layers = CollectionsKt.listOf(new LangSetting(firstLang, startMs));
                                }
                                JsonValue trans = sc.get("transition");
                                JsonValue fallback;
                                if (motionItem != null) {
                                    fallback = null;
                                } else {
                                    fallback = (JsonValue) lookupFunction2.invoke(sceneKey);
                                }
                                // The scene's own transition wins; only non-integration scenes
                                // fall back to the value lookupFunction2 gives for the scene key.
                                if (!trans.exists() && fallback != null) {
                                    trans = fallback;
                                }
                                Object raw = trans.value;
                                String type;
                                // A string transition is the type itself; an object reads "type";
                                // anything else, or an unknown name after alias mapping, becomes
                                // depth_push.
                                if (raw instanceof String) {
                                    type = trans.asString("");
                                } else if (raw instanceof Map) {
                                    type = trans.get("type").asString("depth_push");
                                } else {
                                    type = "depth_push";
                                }
                                String alias = (String) TransitionSpec.ALIASES.get(type);
                                if (alias != null) {
                                    type = alias;
                                }
                                if (!TransitionSpec.TYPES.contains(type)) {
                                    type = "depth_push";
                                }
                                boolean isObject = raw instanceof Map;
                                JsonValue tp;
                                if (isObject) {
                                    tp = trans.get("params");
                                } else {
                                    tp = new JsonValue(null);
                                }
                                Float preset = (Float) TransitionSpec.DEFAULT_DURATIONS.get(type);
                                float presetMs;
                                if (preset != null) {
                                    presetMs = preset;
                                } else {
                                    presetMs = 900.0F;
                                }
                                float transMs;
                                // "none" has zero length; other types use duration_ms, with the
                                // type's preset (900 when it has none) used when the field is
                                // absent or not positive.
                                if (Intrinsics.areEqual(type, "none")) {
                                    transMs = 0.0F;
                                } else {
                                    float configured = (float) trans.get("duration_ms").asDouble(presetMs);
                                    transMs = configured <= 0.0F ? presetMs : configured;
                                }
                                String ease = "inout";
                                // Easing and the params block come only from an object transition;
                                // a plain string gets "inout" and empty params.
                                if (isObject) {
                                    ease = trans.get("ease").asString("inout");
                                }
                                JsonValue dirJson = tp.get("dir");
                                // The direction defaults to the type's own default, else "start".
                                String defaultDir = (String) TransitionSpec.DEFAULT_DIRECTIONS.get(type);
                                if (defaultDir == null) {
                                    defaultDir = "start";
                                }
                                String dir = dirJson.asString(defaultDir);
                                float depth = (float) tp.get("depth").asDouble(0.04F);
                                float dist = (float) tp.get("dist").asDouble(0.3F);
                                String shape = tp.get("shape").asString("diagonal");
                                JsonValue cxJson = tp.get("cx");
                                float cyDefault = 0.5F;
                                float cx = (float) cxJson.asDouble(0.5F);
                                JsonValue cyJson = tp.get("cy");
                                // crossfade_light centres slightly higher by default (cy 0.4
                                // instead of 0.5).
                                if (Intrinsics.areEqual(type, "crossfade_light")) {
                                    cyDefault = 0.4F;
                                }
                                float cy = (float) cyJson.asDouble(cyDefault);
                                float peak = (float) tp.get("peak").asDouble(0.62F);
                                float width = (float) tp.get("width").asDouble(0.52F);
                                String color = tp.get("color").asString("highlight");
                                String edge = tp.get("edge").asString("accent");
                                // exit_ms is passed only when params actually contains it, so null
                                // keeps the renderer's own behaviour.
                                Float exitMs = tp.has("exit_ms") ? Float.valueOf((float) tp.get("exit_ms").asDouble(zero)) : null;
                                TransitionSpec spec = new TransitionSpec(type, transMs, ease, dir, depth, dist, shape, cx, cy,
                                        peak, width, color, edge, exitMs);
                                JsonValue driver = sc.get("params").get("driver");
                                // The first key in params.driver that ends with "_key" is chosen;
                                // its string value becomes the segment's copy value.
                                Iterator keyIter = driver.keys().iterator();
                                Object keyObj;
                                do {
                                    if (!keyIter.hasNext()) {
                                        keyObj = null;
                                        break;
                                    }
                                    keyObj = keyIter.next();
                                } while (!StringsKt.endsWith((String) keyObj, "_key", false));
                                String keyField = (String) keyObj;
                                String key = sc.get("key").asString("");
                                TransitionMetrics transition = new TransitionMetrics(spec, defaultMs);
                                String copyKey = sc.get("params").get("copy_key").asStringOrNull();
                                String copyVal = keyField != null ? driver.get(keyField).asString("") : null;
                                JsonValue pageJson = sc.get("params").get("page");
                                if (!pageJson.exists()) {
                                    pageJson = null;
                                }
                                Integer page = pageJson != null ? Integer.valueOf((int) pageJson.asDouble(one)) : null;
                                JsonValue pageSizeJson = sc.get("params").get("page_size");
                                if (!pageSizeJson.exists()) {
                                    pageSizeJson = null;
                                }
                                Integer pageSize = pageSizeJson != null ? Integer.valueOf((int) pageSizeJson.asDouble(one)) : null;
                                boolean hideFrame = sc.get("show_frame").exists() && !sc.get("show_frame").asBoolean(true);
                                boolean hideQueue = sc.get("show_queue").exists() && !sc.get("show_queue").asBoolean(true);
                                JsonValue gJson = sc.get("info");
                                TitledLabel label;
                                if (gJson.value instanceof Map) {
                                    int n = (int) gJson.get("n").asDouble(0);
                                    String caption = gJson.get("label").asString("");
                                    String deviceName = gJson.get("name").asString("");
                                    label = new TitledLabel(caption, n, deviceName);
                                } else {
                                    label = null;
                                }
                                // The rebuild below passes the fields back in the same positions,
                                // so offsetX holds the start, offsetY the length, label the copy
                                // key, title the driver value, colorRes/iconRes the page and page
                                // size, and animation the integration content.
                                segments.add(new SceneSpec(key, sceneKey, startMs, durMs, layers, transition, defaultMs,
                                        copyKey, copyVal, page, pageSize, motionItem, rep0, hideFrame, hideQueue, label));
                                continue;
                            }
                        }
                        // Reached only when a scene was skipped by its window, cache or report
                        // check; disabled scenes do not set the flag.
                        backlog = true;
                    }
                }
                JsonValue lt = contentData.get("lang_transition");
                boolean ltObject = lt.value instanceof Map;
                float crossMs = 520.0F;
                // The cross-language fade is 520 ms unless lang_transition is an object with its
                // own duration_ms.
                if (ltObject) {
                    crossMs = (float) lt.get("duration_ms").asDouble(520.0F);
                }
                float minCycle = 1.0F;
                CyclicTimeline tl;
                if (backlog) {
                    // scenes were skipped: lay the remaining segments out back to back
                    ArrayList packed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(segments, 10));
                    float off = 0.0F;
                    for (SceneSpec e2 : (ArrayList<SceneSpec>) segments) {
                        // Skipped scenes leave holes, so segments are moved back to back and their
                        // layer starts move with them, e.g. starts 0 (5000 long) and 9000 (6000
                        // long) become 0 and 5000, with layers shifted by -4000.
                        float shift = off - e2.offsetX;
                        Iterable layers = e2.layers;
                        ArrayList moved = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(layers, 10));
                        for (LangSetting ls : (Iterable<LangSetting>) layers) {
                            String lang = ls.language;
                            float start = ls.scale + shift;
                            moved.add(new LangSetting(lang, start));
                        }
                        SceneSpec rebased = new SceneSpec(e2.key, e2.sceneKey, off, e2.offsetY, moved, e2.transition,
                                e2.duration, e2.label, e2.title, e2.colorRes, e2.iconRes, e2.animation, e2.easing,
                                e2.visible, e2.loop, e2.audio);
                        off += e2.offsetY;
                        packed.add(rebased);
                    }
                    SceneSpec last = (SceneSpec) CollectionsKt.lastOrNull(packed);
                    // The packed cycle ends with the last segment (11000 in that case), or 1 ms
                    // when nothing is left; an explicit cycle_ms is ignored here because it would
                    // no longer fit.
                    float cycle = last != null ? last.offsetX + last.offsetY : minCycle;
                    tl = new CyclicTimeline(packed, cycle, crossMs);
                } else {
                    // Without gaps the snapshot's cycle_ms wins, defaulting to the end of the last
                    // segment or 1 ms.
                    JsonValue cycleJson = contentData.get("cycle_ms");
                    SceneSpec last = (SceneSpec) CollectionsKt.lastOrNull(segments);
                    float cycle = (float) cycleJson.asDouble(last != null ? last.offsetX + last.offsetY : minCycle);
                    tl = new CyclicTimeline(segments, cycle, crossMs);
                }
                // With no segments nothing is published, so timeline, sequencer and nextChangeMs
                // keep their previous values.
                if (tl.segments.isEmpty()) {
                    return;
                }
                // earliest upcoming moment at which a scene's availability changes
                long now2 = System.currentTimeMillis();
                Long next = null;
                for (JsonValue sc2 : (List<JsonValue>) contentData.get("scenes").asList()) {
                    PendingCallback rep = PlayerUtil.parseFiReport(sc2);
                    // All scenes, enabled or not, are scanned for the earliest future report
                    // completion and integration start or end, so the caller knows when a rebuild
                    // would change the timeline.
                    if ((rep != null ? (Long) rep.onComplete : null) != null && (Long) rep.onComplete > now2) {
                        Long until = (Long) rep.onComplete;
                        if (next == null || until < next) {
                            next = until;
                        }
                    }
                    PlaybackItem item = PlayerUtil.parseContent(sc2.get("integration"));
                    if (item == null) {
                        continue;
                    }
                    for (Long change : (List<Long>) ArraysKt.asList(new Long[]{item.startAt, item.endAt})) {
                        if (change != null && change > now2 && (next == null || change < next)) {
                            next = change;
                        }
                    }
                }
                // The timeline is published before the scene drawables are built because the
                // per-slot callbacks created below read it through this object.
                this.nextChangeMs = next;
                this.timeline = tl;
                Iterable tlSegments = tl.segments;
                ArrayList sceneList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tlSegments, 10));
                int index = 0;
                for (Object item : tlSegments) {
                    int nextIndex = index + 1;
                    SceneSpec sg = (SceneSpec) item;
                    PlaybackItem art = sg.animation;
                    Object drawable;
                    // Integration slots draw their artwork; other slots use a layout renderer
                    // driven by per-slot callbacks bound to this playlist and the slot index.
                    if (art != null) {
                        MenuAction action = new MenuAction(art, this, 4);
                        drawable = new ArtworkDrawable(art, action);
                    } else {
                        Object rtl;
                        try {
                            // Text direction comes from the first layer's language bundle; any
                            // failure while loading it falls back to left-to-right.
                            rtl = loadBundle(((LangSetting) CollectionsKt.first(sg.layers)).language).rightToLeft;
                        } catch (Throwable e) {
                            rtl = new Failure(e);
                        }
                        if (rtl instanceof Failure) {
                            rtl = Boolean.FALSE;
                        }
                        boolean rightToLeft = (Boolean) rtl;
                        LangLookup lookup = new LangLookup(this, index);
                        LookupFunction lookupFunction0 = new LookupFunction(this, 0);
                        PlusLabelDrawer drawer = new PlusLabelDrawer(sg, this, index);
                        drawable = new LayoutRenderer(lookup, rightToLeft, lookupFunction0, drawer);
                    }
                    sceneList.add(drawable);
                    index = nextIndex;
                }
                // The drawables list lines up one-to-one with tl.segments, so a segment's index
                // also selects its drawable.
                TransitionRenderer seq = new TransitionRenderer(tl, sceneList, this.palette);
                seq.currentScene = new ValueLoader(this);
                this.sequencer = seq;
            }
        }
    }

    // Prefetches a slot's image and prepares its tile and frame renderers.
    public final void prewarmAnimations(int slotIdx) {
        CyclicTimeline it = this.timeline;
        if (it == null) {
            return;
        }
        List segments = it.segments;
        int n = segments.size();
        if (n == 0) {
            return;
        }
        // Slots wrap like getIntegration, so any integer can be passed.
        int idx = Math.floorMod(slotIdx, n);
        PlaybackItem animation = ((SceneSpec) segments.get(idx)).animation;
        // Only image-mode integration content is prefetched, by its detail URL.
        if (animation != null && Intrinsics.areEqual(animation.mode, "image")) {
            String url = animation.detail;
            if (url != null) {
                Collection urls = CollectionsKt.listOf(url);
                ImageCache cache = this.bitmapCache;
                for (String u : (Collection<String>) urls) {
                    cache.prefetch(u);
                }
            }
        }
        for (LangSetting ls : (List<LangSetting>) ((SceneSpec) segments.get(idx)).layers) {
            // Tile renderers are fully prepared per layer language; integration slots return null
            // and are skipped, as are renderers with no windows.
            SceneRenderer engine = getLayer(ls.language, idx);
            if (engine == null || engine.windows.isEmpty()) {
                continue;
            }
            engine.prepareWhole();
        }
        for (LangSetting ls2 : (List<LangSetting>) ((SceneSpec) segments.get(idx)).layers) {
            // The per-language frame renderers are then prepared from window 0 when frames are
            // enabled.
            SceneRenderer engineLang = buildLanguagePage(ls2.language);
            if (engineLang != null && !engineLang.windows.isEmpty()) {
                engineLang.ensurePrepared(0);
            }
        }
    }

    // Releases every cached renderer and empties the in-memory image cache.
    public final void releaseAll() {
        // Each cache is cleared under its own lock after its renderers drop their caches; the
        // getters rebuild everything on the next use.
        synchronized (this.tileCache) {
            for (SceneRenderer engine : (Collection<SceneRenderer>) this.tileCache.values()) {
                engine.clearCache();
            }
            this.tileCache.clear();
        }
        synchronized (this.pageCache) {
            for (SceneRenderer engine : (Collection<SceneRenderer>) this.pageCache.values()) {
                engine.clearCache();
            }
            this.pageCache.clear();
        }
        synchronized (this.frameCache) {
            for (SceneRenderer engine : (Collection<SceneRenderer>) this.frameCache.values()) {
                engine.clearCache();
            }
            this.frameCache.clear();
        }
        // Only the in-memory part of the image cache is evicted.
        this.bitmapCache.memoryCache.evictAll();
    }

    public final SlideConfig selectSceneBy(String sceneKey) {
        SlideConfig result;
        synchronized (this.sourceCache) {
            HashMap cache = this.sourceCache;
            Object cached = cache.get(sceneKey);
            // A null result from findScene is stored but reads back as missing, so the lookup
            // repeats on every call until a scene is found.
            if (cached == null) {
                cached = this.content.findScene(sceneKey);
                cache.put(sceneKey, cached);
            }
            result = (SlideConfig) cached;
        }
        return result;
    }

    // Sequenced renderer for one language of a timeline slot; none for integration slots.
    public final SceneRenderer getLayer(String lang, int slotIdx) {
        CyclicTimeline tl = this.timeline;
        if (tl == null) {
            return null;
        }
        // The slot is not wrapped here, so callers pass an index already inside the segment list.
        SceneSpec segment = (SceneSpec) CollectionsKt.getOrNull(tl.segments, slotIdx);
        if (segment == null) {
            return null;
        }
        // Integration slots are drawn by their artwork, so they get no tile renderer.
        if (segment.animation != null) {
            return null;
        }
        // Keyed by slot and language, e.g. "2|en", because one slot can hold several language
        // layers.
        String cacheKey = slotIdx + "|" + lang;
        SceneRenderer result;
        synchronized (this.tileCache) {
            Map cache = this.tileCache;
            Object cached = cache.get(cacheKey);
            if (cached == null) {
                SceneRenderer sceneRenderer = new SceneRenderer(getSurface(), this.bitmapCache);
                cached = sceneRenderer;
                sceneRenderer.setPalette(this.palette);
                // Marked as sequenced so the renderer knows it runs inside the transition timeline
                // rather than as a plain step.
                sceneRenderer.sequenced = true;
                SlideConfig scene = selectSceneBy(segment.sceneKey);
                LocalizedBundle bundle = loadBundle(lang);
                Long start = this.startTimeSec;
                TemplateParams conf = this.conf;
                String copyOverride = conf.copyKey;
                // As with page renderers, configured copy and team member keys override the values
                // stored in the segment.
                String copyKey = copyOverride == null ? segment.label : copyOverride;
                String memberOverride = conf.teamMemberKey;
                // The segment's length, system-clock flag, page and page size complete the
                // binding, mirroring what getLayer(int) takes from a step's params.
                sceneRenderer.bindScene(scene, bundle, start, false, copyKey,
                        memberOverride == null ? segment.title : memberOverride, segment.offsetY,
                        this.conf.nowOverride == null, segment.colorRes, segment.iconRes);
                cache.put(cacheKey, cached);
            }
            result = (SceneRenderer) cached;
        }
        return result;
    }
}
