package app.layout;

import app.overlay.FileStatus;
import app.overlay.PlayerUtil;
import app.overlay.PlaylistParser;
import app.overlay.StateException;
import app.overlay.TitledRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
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
}
