package app.layout;

import android.graphics.Path;
import android.graphics.RectF;

import app.overlay.AppUtils;
import app.overlay.ArcProgressDrawable;
import app.overlay.AutoSizeTextLayout;
import app.overlay.CellGridDrawable;
import app.overlay.ClippedImage;
import app.overlay.Effect;
import app.overlay.FileStatus;
import app.overlay.FillParams;
import app.overlay.Filter;
import app.overlay.FilterGroup;
import app.overlay.FrameAnimation;
import app.overlay.JsonValue;
import app.overlay.LabeledText;
import app.overlay.LayoutRect;
import app.overlay.LayoutSpacing;
import app.overlay.LineWipe;
import app.overlay.LyricsRenderer;
import app.overlay.PathRevealDrawable;
import app.overlay.PlayerHelper;
import app.overlay.PlayerUtil;
import app.overlay.PlaylistParser;
import app.overlay.RoundedShapeDrawable;
import app.overlay.SceneRenderer;
import app.overlay.SlideConfig;
import app.overlay.SliceSpec;
import app.overlay.SlotWeight;
import app.overlay.Sprite;
import app.overlay.StaggeredGroupLayer;
import app.overlay.StateException;
import app.overlay.SubtitleStyle;
import app.overlay.TextFormats;
import app.overlay.TextFormatter;
import app.overlay.TextLayerFactory;
import app.overlay.TitledRecord;
import kotlin.Pair;
import kotlin.jvm.internal.Ref.IntRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The film store on disk (cacheDir, e.g. files/tpl/nvf): packages/&lt;key&gt;.json per language,
 * etags/&lt;key&gt;.etag, media under player/ (the media url path) and the reference.blocked marker.
 * packageCache keeps parsed packages by key; config keeps, per media path, the length and time of
 * its last good hash check. The untyped fields also carry the Wi-Fi credentials triple
 * (first, second, third) and a scene build context (config, cacheDir, basePath) for other callers.
 */
public class AssetSceneLoader {
    private static final Pattern HEX_ID = Pattern.compile("(?:^|[-_.])([0-9a-fA-F]{8,64})$");
    private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    public Object cacheDir;
    public Object config;
    public Object packageCache;
    public Object basePath;
    public Object first;
    public Object second;
    public Object third;

    public AssetSceneLoader() {
    }

    public AssetSceneLoader(File dir) {
        this.cacheDir = dir;
        this.config = new ConcurrentHashMap<String, long[]>();
        this.packageCache = new HashMap<String, PlaylistParser>();
    }

    /** File-name key of a language's package: "nvf-" and the language, other characters as '_'. */
    public static String packageKey(String lang) {
        return "nvf-" + lang.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    /** The hex id a media name ends with ("…/3fa9c0de.png", "hero-3fa9c0de.png"), or null. */
    public static String extractHexId(String name) {
        String base = name;
        int q = base.indexOf('?');
        if (q >= 0) {
            base = base.substring(0, q);
        }
        base = base.substring(base.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        Matcher m = HEX_ID.matcher(base);
        return m.find() ? m.group(1).toLowerCase(java.util.Locale.ROOT) : null;
    }

    /** Writes through a ".tmp" sibling and a rename, so readers never see half a file. */
    public static void writeFileAtomically(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot rename " + tmp);
        }
    }

    public final File dir() {
        return (File) this.cacheDir;
    }

    public final File etagDir() {
        return new File(dir(), "etags");
    }

    /** Where a media url is kept: its path under player/. */
    public final File cacheFileFor(String url) {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return new File(dir(), path.startsWith("player/") ? path : "player/" + path);
    }

    /**
     * The stored package of a language, or null when there is none or it no longer parses.
     * Throws TitledRecord while the store is blocked.
     */
    public final PlaylistParser loadLocaleCache(String lang) {
        if (new File(dir(), "reference.blocked").exists()) {
            throw new TitledRecord("reference blocked");
        }
        String key = packageKey(lang);
        HashMap<String, PlaylistParser> cache = (HashMap<String, PlaylistParser>) this.packageCache;
        synchronized (cache) {
            PlaylistParser cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
            File file = new File(dir(), "packages/" + key + ".json");
            if (!file.isFile()) {
                return null;
            }
            try {
                PlaylistParser parsed = PlayerUtil.parsePackageJson(
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                cache.put(key, parsed);
                return parsed;
            } catch (IOException | StateException e) {
                return null;
            }
        }
    }

    /** Saves a checked package and its ETag (none: the old one is dropped). */
    public final void saveEntry(PlaylistParser parser, String etag, String lang) throws IOException {
        String key = packageKey(lang);
        writeFileAtomically(new File(dir(), "packages/" + key + ".json"), parser.raw.getBytes(StandardCharsets.UTF_8));
        File etagFile = new File(etagDir(), key + ".etag");
        if (etag != null && etag.length() > 0) {
            writeFileAtomically(etagFile, etag.getBytes(StandardCharsets.UTF_8));
        } else {
            etagFile.delete();
        }
        HashMap<String, PlaylistParser> cache = (HashMap<String, PlaylistParser>) this.packageCache;
        synchronized (cache) {
            cache.put(key, parser);
        }
    }

    /**
     * OK when the file is there and its SHA-256 starts with the hex id of its name (a name with no
     * id is taken as it is). A file once checked is not hashed again until its length or time
     * changes or a day has passed.
     */
    public final FileStatus verifyCachedFile(String url, long now) {
        File file = cacheFileFor(url);
        if (!file.isFile()) {
            return FileStatus.MISSING;
        }
        String hexId = extractHexId(url);
        if (hexId == null) {
            return FileStatus.OK;
        }
        ConcurrentHashMap<String, long[]> checked = (ConcurrentHashMap<String, long[]>) this.config;
        String path = file.getAbsolutePath();
        long[] last = checked.get(path);
        if (last != null && last[0] == file.length() && last[1] == file.lastModified() && now - last[2] < 86400000L) {
            return FileStatus.OK;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            if (!hex.toString().startsWith(hexId)) {
                checked.remove(path);
                return FileStatus.CORRUPT;
            }
        } catch (Exception e) {
            return FileStatus.CORRUPT;
        }
        checked.put(path, new long[]{file.length(), file.lastModified(), now});
        return FileStatus.OK;
    }

    /** Writes the reference.blocked marker: all content stays blocked until a package is saved. */
    public final void markReferenceBlocked() throws IOException {
        writeFileAtomically(new File(dir(), "reference.blocked"), "gone\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Removes the block marker and the parsed packages kept in memory. */
    public final void clearBlocks() throws IOException {
        File marker = new File(dir(), "reference.blocked");
        if (marker.exists() && !marker.delete()) {
            throw new IOException("cannot clear reference block");
        }
        HashMap<String, PlaylistParser> cache = (HashMap<String, PlaylistParser>) this.packageCache;
        synchronized (cache) {
            cache.clear();
        }
    }

    /**
     * The scene builder. With config = the SceneRenderer, cacheDir = the window's TextFormatter and
     * basePath = the window (LayoutSpacing), builds the sprite of one scene element inside a parent
     * of parentW × parentH, or null for an element that draws nothing. delayMs shifts the element's
     * enter, words and loop timing (item stagger); nested marks a child of a group; finished draws it
     * only while a spotlight holds it. Every element reads type, x, y, w, h, opacity, scale, rotate
     * (degrees), clip, enter and exit (triggers), motion and active_only; per type:
     * text (text | label | field | list, format, font, size, min_size, weight, color, align, valign,
     * max_lines, upper, italic, wrap, fixed, tracking, line, suffix, suffix_color, strike; frames with
     * frame_ms, or lines [{at_s, text}]), rect (r) and ellipse (fill, stroke, shadow {dx, dy, blur, c}),
     * path (d: absolute M L Q C Z; fill, stroke), line (to x + w, y + h; stroke), arc (value | field,
     * start, angle, stroke), qr (text | field, c, bg, quiet), image (src "media key or url@weight",
     * fit, mask, r, align [x, y], fill, stroke, slice_y, alpha_from), group (children, filter {blur,
     * brightness, clip_roi}) and repeat (layout_by_count | layout, params, item, stagger_ms, stage,
     * spotlight {per_item_ms, dim, scale, smooth}).
     */
    public final Sprite buildNode(float parentW, float parentH, float delayMs, JsonValue el, boolean nested, boolean finished) {
        SceneRenderer renderer = (SceneRenderer) this.config;
        TextFormatter ctx = (TextFormatter) this.cacheDir;
        String type = el.get("type").asString("");
        boolean rtl = SceneRenderer.isRtlLocale(renderer);
        float w = (float) el.get("w").asDouble(parentW);
        float h = (float) el.get("h").asDouble(type.equals("line") ? 0.0 : parentH);
        float weight = 1.0f;
        Sprite s;
        switch (type) {
            case "text":
                s = buildText(el, renderer, ctx, w, h, rtl);
                break;
            case "rect":
            case "ellipse": {
                Path outline = new Path();
                RectF box = new RectF(0.0f, 0.0f, w, h);
                float r = (float) el.get("r").asDouble(0.0);
                if (type.equals("ellipse")) {
                    outline.addOval(box, Path.Direction.CW);
                } else {
                    outline.addRoundRect(box, r, r, Path.Direction.CW);
                }
                JsonValue sh = el.get("shadow");
                FillParams shadow = sh.value instanceof Map ? new FillParams((float) sh.get("dx").asDouble(0.0),
                        (float) sh.get("dy").asDouble(8.0), (float) sh.get("blur").asDouble(16.0), PlayerUtil.parseAsset(sh.get("c"))) : null;
                s = new RoundedShapeDrawable(renderer, SceneRenderer.createGradient(renderer, el.get("fill"), rtl),
                        SceneRenderer.parseStroke(el.get("stroke"), false), shadow, outline, false) {
                };
                break;
            }
            case "path":
                s = new PathRevealDrawable(renderer, parsePath(el.get("d").asString("")),
                        SceneRenderer.createGradient(renderer, el.get("fill"), rtl), SceneRenderer.parseStroke(el.get("stroke"), true));
                break;
            case "line":
            case "arc": {
                Effect stroke = SceneRenderer.parseStroke(el.get("stroke"), true);
                if (stroke == null) {
                    return null;
                }
                s = type.equals("line") ? new LineWipe(renderer, 0.0f, 0.0f, w, h, stroke)
                        : new ArcProgressDrawable(renderer, stroke, (float) (el.has("value") ? el.get("value") : source(el, ctx)).asDouble(0.0),
                        (float) el.get("start").asDouble(0.0), (float) el.get("angle").asDouble(-90.0), rtl);
                break;
            }
            case "qr": {
                SlotWeight ink = PlayerUtil.parseAsset(el.get("c"));
                SlotWeight bg = PlayerUtil.parseAsset(el.get("bg"));
                s = new CellGridDrawable(renderer, AppUtils.encode(text(el, ctx)), ink != null ? ink : new SlotWeight("#000000", 1.0f),
                        bg != null ? bg : new SlotWeight("#FFFFFF", 1.0f), (int) el.get("quiet").asDouble(2.0), w, h);
                break;
            }
            case "image": {
                SlotWeight ref = PlayerUtil.parseAsset(el.get("src"));
                if (ref == null) {
                    return null;
                }
                weight = ref.weight;
                // a media key of the package, else the url itself; a downloaded file, else the
                // content's assets
                String url = ctx.bundle.json.get("media").get(ref.slot).get("url").asString(ref.slot);
                File file = renderer.resources.file(url);
                String src = file != null ? file.getPath()
                        : url.startsWith("http") ? url : renderer.resources.label + "/" + url.replaceFirst("^/+", "");
                renderer.resources.prefetch(src);
                JsonValue align = el.get("align");
                s = new ClippedImage(renderer, src, el.get("fit").asString("cover"), el.get("mask").asString("rect"),
                        (float) el.get("r").asDouble(0.0), (float) align.at(0).asDouble(0.5), (float) align.at(1).asDouble(0.5),
                        PlayerUtil.parseAsset(el.get("fill")), SceneRenderer.parseStroke(el.get("stroke"), false),
                        el.has("slice_y") ? new SliceSpec((int) el.get("slice_y").asDouble(0.0)) : null,
                        el.has("alpha_from") ? Integer.valueOf((int) el.get("alpha_from").asDouble(0.0)) : null);
                break;
            }
            case "group": {
                FilterGroup group = new FilterGroup(renderer);
                for (JsonValue child : el.get("children").asList()) {
                    Sprite sprite = buildNode(w, h, delayMs, child, true, false);
                    if (sprite != null) {
                        group.children.add(sprite);
                    }
                }
                s = group;
                break;
            }
            case "repeat":
                s = buildRepeat(el, renderer, ctx, w, h, delayMs);
                break;
            default:
                return null;
        }
        if (s == null) {
            return null;
        }
        // text sets its own box
        if (s.width == 0.0f && s.height == 0.0f) {
            s.width = w;
            s.height = h;
        }
        s.posX += (float) el.get("x").asDouble(0.0);
        s.posY += (float) el.get("y").asDouble(0.0);
        s.scaleX = weight * (float) el.get("opacity").asDouble(1.0);
        s.scaleY = (float) el.get("scale").asDouble(1.0);
        s.alpha = (float) el.get("rotate").asDouble(0.0);
        s.rotation = delayMs;
        s.fillPaint = PlayerHelper.setRequestTrigger(el.get("enter"));
        s.strokePaint = PlayerHelper.setRequestTrigger(el.get("exit"));
        s.animation = AppUtils.parseAnimation(el.get("motion"));
        s.dirty = el.get("clip").asBoolean(false);
        s.finished = finished || el.get("active_only").asBoolean(false);
        s.active = rtl;
        s.level = nested ? 1 : 0;
        JsonValue fx = el.get("filter");
        if (s instanceof FilterGroup && fx.value instanceof Map) {
            FilterGroup group = (FilterGroup) s;
            group.filter = new Filter((float) fx.get("blur").asDouble(0.0), (float) fx.get("brightness").asDouble(1.0),
                    fx.get("clip_roi").asBoolean(false));
            try {
                group.prepareFilter();
            } catch (IllegalArgumentException e) {
                // drawn without the filter; a whole-scene preparation reports the scene stale
                group.filter = null;
                renderer.stale = true;
            }
        }
        return s;
    }

    private Sprite buildText(JsonValue el, SceneRenderer renderer, TextFormatter ctx, float w, float h, boolean rtl) {
        SlotWeight color = PlayerUtil.parseAsset(el.get("color"));
        if (color == null) {
            color = new SlotWeight("ink", 1.0f);
        }
        if (el.get("frames").size() > 0) {
            ArrayList<AutoSizeTextLayout> frames = new ArrayList<>();
            for (JsonValue frame : el.get("frames").asList()) {
                frames.add(new AutoSizeTextLayout(textStyle(el, label(ctx, frame.asString("")), w, h, rtl, renderer, ctx), renderer.fonts));
            }
            return new FrameAnimation(renderer, frames, (float) el.get("frame_ms").asDouble(3000.0), color);
        }
        AutoSizeTextLayout layout = null;
        TextLayerFactory lines = null;
        if (el.get("lines").size() > 0) {
            List<JsonValue> list = el.get("lines").asList();
            long[] starts = new long[list.size()];
            ArrayList<SubtitleStyle> styles = new ArrayList<>();
            for (int i = 0; i < starts.length; i++) {
                starts[i] = (long) list.get(i).get("at_s").asDouble(0.0);
                styles.add(textStyle(el, label(ctx, list.get(i).get("text").asString("")), w, h, rtl, renderer, ctx));
            }
            lines = new TextLayerFactory(starts, styles);
        } else {
            String text = text(el, ctx);
            if (text.isEmpty()) {
                return null;
            }
            layout = new AutoSizeTextLayout(textStyle(el, text, w, h, rtl, renderer, ctx), renderer.fonts);
        }
        LyricsRenderer sprite = new LyricsRenderer(renderer, layout, color, lines, PlayerUtil.parseAsset(el.get("strike")),
                PlayerUtil.parseAsset(el.get("suffix_color")));
        sprite.width = w;
        sprite.height = h;
        // a wrapped layout is as wide as its text: the box alignment places it
        if (layout != null && layout.style.wrap) {
            sprite.posX = (w - layout.measuredWidth) * layout.getAlignmentFactor();
            sprite.width = layout.measuredWidth;
        }
        return sprite;
    }

    /** See SubtitleStyle for what each of its fields means to AutoSizeTextLayout. */
    private static SubtitleStyle textStyle(JsonValue el, String text, float w, float h, boolean rtl, SceneRenderer renderer, TextFormatter ctx) {
        SubtitleStyle style = new SubtitleStyle();
        style.underline = SceneRenderer.arabicPattern.find(text, 0) != null;
        style.text = rtl ? TextFormats.wrapBidi(text) : text;
        style.role = el.get("font").asString("sans");
        float size = (float) el.get("size").asDouble(48.0);
        style.width = style.underline ? size * pick(renderer.arabicScales, size, 1.0f) : size;
        style.textSize = (float) el.get("min_size").asDouble(style.width / 2.0f);
        style.positionX = w;
        style.positionY = h;
        style.color = (int) el.get("max_lines").asDouble(0.0);
        style.maxLines = (int) el.get("weight").asDouble(400.0);
        style.bold = el.get("upper").asBoolean(false);
        style.italic = rtl;
        style.rtl = el.get("italic").asBoolean(false);
        style.wrap = el.get("wrap").asBoolean(true);
        style.fadeOut = el.get("fixed").asBoolean(false);
        style.align = el.get("align").asString("start");
        style.valign = el.get("valign").asString("top");
        style.letterSpacing = (float) el.get("tracking").asDouble(0.0);
        style.lineSpacing = style.underline ? pick(renderer.arabicLines, size, 0.0f) : (float) el.get("line").asDouble(0.0);
        style.locale = Locale.forLanguageTag(ctx.bundle.locale);
        String suffix = label(ctx, el.get("suffix").asString(""));
        if (suffix.length() > 0) {
            style.shadow = new LabeledText(suffix, style.rtl, (int) el.get("suffix_weight").asDouble(style.maxLines));
        }
        return style;
    }

    /** The second value of the last (size, value) pair at or below size, else def. */
    private static float pick(List pairs, float size, float def) {
        float value = def;
        for (Object o : pairs) {
            Pair pair = (Pair) o;
            if ((Float) pair.getFirst() <= size) {
                value = (Float) pair.getSecond();
            }
        }
        return value;
    }

    /** A bundle label by key; a key the bundle has no text for is shown as it is. */
    private static String label(TextFormatter ctx, String key) {
        String text = ctx.bundle.getLabel(key);
        return text.isEmpty() ? key : text;
    }

    /** What an element shows: a field of the item (or driver), a label, a bundle list, or its text. */
    private static JsonValue source(JsonValue el, TextFormatter ctx) {
        if (el.has("field")) {
            return (ctx.item != null ? ctx.item : ctx.driver).get(el.get("field").asString(""));
        }
        if (el.has("label")) {
            return new JsonValue(label(ctx, el.get("label").asString("")));
        }
        if (el.has("list")) {
            return new JsonValue(ctx.bundle.lists.get(el.get("list").asString("")));
        }
        return el.get("text");
    }

    private static String text(JsonValue el, TextFormatter ctx) {
        Object value = source(el, ctx).value;
        return ctx.format(value, el.get("format").asString(value instanceof Number ? "number" : ""));
    }

    /**
     * The items of the window laid out by layout_by_count / layout (grid, stack, row; others as a
     * row), each built from the "item" element with the item as ctx.item, entering stage ×
     * stage_ms + i × stagger_ms late; with a spotlight, one item after the other is held.
     */
    private Sprite buildRepeat(JsonValue el, SceneRenderer renderer, TextFormatter ctx, float w, float h, float delayMs) {
        LayoutSpacing window = (LayoutSpacing) this.basePath;
        SlideConfig scene = renderer.getScene();
        List items = ctx.itemsFor(scene.kindBinding);
        boolean paged = scene.mode.equals("list") || scene.mode.equals("single");
        int start = paged ? window.itemStart : 0;
        int count = Math.max(0, Math.min(items.size() - start, paged ? window.itemCount : items.size()));
        Pair layout = PlayerUtil.pickLayoutForCount(el, count);
        String kind = (String) layout.getFirst();
        JsonValue params = (JsonValue) layout.getSecond();
        int capacity = PlayerUtil.countItemsForLayout(kind, params);
        int slots = capacity == Integer.MAX_VALUE ? Math.max(1, count) : capacity;
        int cols = kind.equals("grid") ? (int) params.get("cols").asDouble(1.0) : kind.equals("stack") ? 1 : slots;
        int rows = kind.equals("grid") ? (int) params.get("rows").asDouble(1.0) : kind.equals("stack") ? slots : 1;
        float gap = (float) params.get("gap").asDouble(24.0);
        ArrayList cells = PlayerUtil.gridCells(count, 0.0f, 0.0f, w, h, cols, rows, gap, gap, true);
        JsonValue spot = el.get("spotlight");
        Sprite holder;
        ArrayList children;
        if (spot.value instanceof Map) {
            StaggeredGroupLayer group = new StaggeredGroupLayer(renderer, (float) spot.get("per_item_ms").asDouble(2200.0),
                    (float) spot.get("dim").asDouble(0.55), (float) spot.get("scale").asDouble(1.06), spot.get("smooth").asBoolean(true));
            group.launchTime = delayMs + AppUtils.totalDuration(scene, el, count);
            holder = group;
            children = group.children;
        } else {
            FilterGroup group = new FilterGroup(renderer);
            holder = group;
            children = group.children;
        }
        JsonValue saved = ctx.item;
        float stage = (int) el.get("stage").asDouble(0.0) * scene.stageDuration;
        float stagger = (float) el.get("stagger_ms").asDouble(100.0);
        for (int i = 0; i < count; i++) {
            LayoutRect cell = (LayoutRect) cells.get(i);
            ctx.item = (JsonValue) items.get(start + i);
            Sprite item = buildNode(cell.width, cell.height, delayMs + stage + i * stagger, el.get("item"), true, false);
            if (item != null) {
                item.posX += cell.centerX - cell.width / 2.0f;
                item.posY += cell.centerY - cell.height / 2.0f;
                item.frame = start + i;
                children.add(item);
            }
        }
        ctx.item = saved;
        return holder;
    }

    /** Path data in element units: absolute M, L, Q, C and Z; pairs after M continue as L. */
    private static Path parsePath(String d) {
        ArrayList tokens = new ArrayList();
        Matcher m = PATH_TOKEN.matcher(d);
        while (m.find()) {
            String token = m.group();
            tokens.add(Character.isLetter(token.charAt(0)) ? (Object) token.charAt(0) : (Object) Float.valueOf(token));
        }
        Path path = new Path();
        IntRef at = new IntRef();
        float[] p = new float[6];
        while (at.element < tokens.size()) {
            Object token = tokens.get(at.element++);
            char cmd = token instanceof Character ? (Character) token : ' ';
            if (cmd == 'Z' || cmd == 'z') {
                path.close();
                continue;
            }
            int n = cmd == 'C' ? 6 : cmd == 'Q' ? 4 : 2;
            int k = 0;
            Float f;
            while ((f = AppUtils.nextFloat(tokens, at)) != null) {
                p[k++] = f;
                if (k < n) {
                    continue;
                }
                k = 0;
                if (cmd == 'M') {
                    path.moveTo(p[0], p[1]);
                    cmd = 'L';
                } else if (cmd == 'L') {
                    path.lineTo(p[0], p[1]);
                } else if (cmd == 'Q') {
                    path.quadTo(p[0], p[1], p[2], p[3]);
                } else if (cmd == 'C') {
                    path.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5]);
                }
            }
        }
        return path;
    }
}
