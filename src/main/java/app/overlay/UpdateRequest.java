/*
 * Keeps locale packages and the media they reference in sync between a server and the
 * AssetSceneLoader cache. fetchPackage downloads one locale's package with an ETag-conditional
 * request, pulls in its missing media through downloadMedia, and then saves the package;
 * downloadMedia checks each body against the hex hash prefix embedded in its id. refreshPackages
 * drives fetchPackage for the primary locale and then for the other languages that package lists.
 * It evicts cache files that no package references, deletes stale temporaries, retries missing
 * media with per-item backoff and publishes CacheStats. A block, held in the volatile flag and in
 * a reference.blocked marker file, turns these calls into IdleState or null results; selectPackage
 * only reads the cache.
 */
package app.overlay;

import app.layout.AssetSceneLoader;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.sequences.SequencesKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

public final class UpdateRequest {
    public final String baseUrl;
    public final AssetSceneLoader mediaStore;
    public final HttpFetcher httpClient;
    public final String token;
    public final Function0 freeSpaceSource;
    public final Function0 clock;
    /**
     * In-memory half of the block state; isBlocked also honours the marker file, so the two can
     * disagree, for example when only the marker exists.
     */
    public volatile boolean blocked = false;
    /**
     * Set when a package response is marked fresh; refreshPackages clears it at the start of each
     * pass.
     */
    public volatile boolean updated = false;
    /**
     * Last CacheStats built by refreshPackages, which also publishes it to AppHooks.sink.
     */
    public volatile CacheStats stats = null;
    public volatile PlayerUtil lastResult = null;
    /**
     * Number of media files downloaded in the last refresh pass, reset to zero when a pass ends
     * blocked.
     */
    public volatile int pendingCount = 0;
    /**
     * Maps a media id to its RetryState; the entry is removed once the file verifies or downloads.
     */
    public final HashMap retryDelays = new HashMap();
    /**
     * Clock time of the last pass that ended with no missing or failing media.
     */
    public long lastIdleTime = 0;
    /**
     * Clock time of the last pass that downloaded at least one media file.
     */
    public long lastSweepTime = 0;
    /**
     * Eviction totals accumulate over every pass of this instance and are never reset here.
     */
    public int evictedCount = 0;
    public long evictedBytes = 0;
    public long lastEvictionTime = 0;

    public UpdateRequest(HttpFetcher httpClient, AssetSceneLoader mediaStore, String baseUrl, String token, boolean pinned, int defaultsMask) {
        // bit 0x40 of the mask means the blocked flag was left at its default
        boolean initiallyBlocked = (defaultsMask & 0x40) != 0 ? false : pinned;
        this.httpClient = httpClient;
        this.mediaStore = mediaStore;
        this.baseUrl = baseUrl;
        this.token = token;
        // freeSpaceSource is compared with the 33,554,432-byte low-storage threshold. clock feeds
        // cache verification, backoff and stats, in milliseconds judging by the 5 s backoff
        // comment.
        this.freeSpaceSource = TimeSource.DURATION_MAX;
        this.clock = TimeSource.WALL_TIME_C;
        this.blocked = initiallyBlocked;
    }

    public final boolean isBlocked() {
        // The marker file keeps a block in force even while the in-memory flag is false.
        return this.blocked || new File((File) this.mediaStore.cacheDir, "reference.blocked").exists();
    }

    /**
     * Fetches one media file by id and caches it. It returns DefaultSettings when the request
     * throws IOException, which callers treat as the server being unreachable. HTTP, hash and
     * write failures give a SettingsWrapper, and success gives NoTransition.
     */
    public final PlayerUtil downloadMedia(String fileId) {
        FetchResponse response;
        try {
            HttpFetcher fetcher = this.httpClient;
            // The id is appended directly after trailing slashes are stripped from baseUrl, so any
            // path separator must come from the id itself.
            String fullText = StringsKt.trimEnd(this.baseUrl, '/') + fileId;
            Map mapOf = MapsKt.mapOf(new kotlin.Pair("X-Noviera-Token", this.token));
            Map emptyMap = MapsKt.emptyMap();
            response = fetcher.fetch(fullText, MapsKt.plus(mapOf, emptyMap));
        } catch (IOException e) {
            return DefaultSettings.INSTANCE;
        }
        int status = response.status;
        if (status != 200) {
            return new SettingsWrapper(new ReasonError("media http " + status, response.status));
        }
        byte[] body = response.body;
        AssetSceneLoader assetSceneLoader = this.mediaStore;
        assetSceneLoader.getClass();
        // An empty body is reported like an HTTP failure, carrying status 200.
        if (body.length == 0) {
            return new SettingsWrapper(new ReasonError("media http " + response.status, response.status));
        }
        String extractHexId = AssetSceneLoader.extractHexId(fileId);
        boolean hashMatches = false;
        // Ids with no embedded hex hash skip verification. Otherwise the SHA-256 of the body,
        // written as hex text, must start with that hex id, so a short id checks only a prefix.
        if (extractHexId == null) {
            hashMatches = true;
        } else {
            MessageDigest messageDigest;
            try {
                messageDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw sneakyThrow(e);
            }
            byte[] digest = messageDigest.digest(body);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            if (ArraysKt.joinToString(digest, "", "", "", -1, "...", FormatFunction.HEX_BYTE_D).startsWith(extractHexId)) {
                hashMatches = true;
            }
        }
        if (!hashMatches) {
            return new SettingsWrapper(new MessageState("media hash"));
        }
        try {
            // The file is written atomically at its final path, and any config entry under that
            // path is dropped so later lookups see the new file.
            AssetSceneLoader.writeFileAtomically(assetSceneLoader.cacheFileFor(fileId), body);
            ((ConcurrentHashMap) assetSceneLoader.config).remove(assetSceneLoader.cacheFileFor(fileId).getAbsolutePath());
            return NoTransition.INSTANCE;
        } catch (IOException e) {
            return new SettingsWrapper(new ReasonError("media write: " + e.getMessage(), 0));
        }
    }

    /**
     * A block that was present when the request started, or was set during it, replaces any result
     * with IdleState.
     */
    public static final PlayerUtil resolveResult(boolean blockedAtStart, UpdateRequest update, PlayerUtil result) {
        if (!blockedAtStart) {
            if (!update.isBlocked()) {
                return result;
            }
        }
        return IdleState.INSTANCE;
    }

    /**
     * Fetches and installs one locale's package. It returns IdleState when blocked, StoppedState
     * when a 304 confirms the cached copy, SessionState with the new package on success, and
     * ReasonError or MessageState on failure.
     */
    public final PlayerUtil fetchPackage(String locale) {
        PlaylistParser playlistParser;
        Intrinsics.checkNotNullParameter(locale, "locale");
        try {
            // loadLocaleCache throws TitledRecord without declaring it
            if (false) {
                throw (TitledRecord) null;
            }
            // While blocked the cache is not read, which also leaves out If-None-Match below and
            // forces a full download.
            if (isBlocked()) {
                playlistParser = null;
            } else {
                playlistParser = this.mediaStore.loadLocaleCache(locale);
            }
        } catch (TitledRecord e) {
            this.blocked = true;
            return IdleState.INSTANCE;
        }
        // Re-read after the cache load and copied into the flag, so a block seen only through the
        // marker file is also held in memory.
        boolean isBlocked = isBlocked();
        if (isBlocked) {
            this.blocked = true;
        }
        String etag = null;
        // The ETag is sent only when a cached package exists and nothing is blocked; an etag file
        // that is blank after trimming counts as none.
        if (playlistParser != null && !isBlocked) {
            File etagFile = new File(this.mediaStore.etagDir(), AssetSceneLoader.packageKey(locale).concat(".etag"));
            if (!etagFile.isFile()) {
                etagFile = null;
            }
            if (etagFile != null) {
                String trimmed = StringsKt.trim((CharSequence) FilesKt.readText(etagFile, Charsets.UTF_8)).toString();
                if (trimmed.length() > 0) {
                    etag = trimmed;
                }
            }
        }
        FetchResponse response;
        try {
            HttpFetcher fetcher = this.httpClient;
            String fullText = StringsKt.trimEnd(this.baseUrl, '/') + "/player/nvf-package.php?lang=" + URLEncoder.encode(locale, "UTF-8") + "&fi=1&live=1";
            Map mapOf = etag != null ? MapsKt.mapOf(new kotlin.Pair("If-None-Match", etag)) : MapsKt.emptyMap();
            response = fetcher.fetch(fullText, MapsKt.plus(MapsKt.mapOf(new kotlin.Pair("X-Noviera-Token", this.token)), mapOf));
        } catch (IOException e) {
            return resolveResult(isBlocked, this, new ReasonError("network: " + e.getMessage(), 0));
        }
        if (response.fresh) {
            this.updated = true;
        }
        int status = response.status;
        // A 404 marked as gone blocks for good: the flag and the marker file are both set, and a
        // failed marker write is ignored.
        if (status == 404 && response.gone) {
            this.blocked = true;
            try {
                this.mediaStore.markReferenceBlocked();
            } catch (IOException ignored) {
                // the in-memory flag is already set
            }
            return IdleState.INSTANCE;
        }
        boolean denied = false;
        // Any other 401, 403 or 404 lifts an existing block by clearing the on-disk blocks, then
        // reports the status. If clearing throws, IdleState is returned and the flag is left
        // unchanged.
        for (int deniedStatus : new int[]{401, 403, 404}) {
            if (status == deniedStatus) {
                denied = true;
                break;
            }
        }
        if (denied) {
            if (isBlocked || isBlocked()) {
                try {
                    this.mediaStore.clearBlocks();
                } catch (IOException e) {
                    return IdleState.INSTANCE;
                }
            }
            this.blocked = false;
            return new ReasonError("http " + response.status, response.status);
        }
        int packageStatus = response.status;
        // A 304 counts as unchanged only when a cached package was there to validate; otherwise it
        // falls through and is reported as an HTTP error.
        if (packageStatus == 304 && playlistParser != null && !isBlocked) {
            return StoppedState.INSTANCE;
        }
        if (packageStatus != 200) {
            return resolveResult(isBlocked, this, new ReasonError("http " + packageStatus, response.status));
        }
        PlaylistParser parsePackageJson;
        try {
            // A TitledRecord from parsing blocks the same way a gone 404 does, while a
            // StateException is an ordinary failure carrying its message, or "invalid" when the
            // message is null.
            parsePackageJson = PlayerUtil.parsePackageJson(new String(response.body, Charsets.UTF_8));
        } catch (TitledRecord e) {
            this.blocked = true;
            try {
                this.mediaStore.markReferenceBlocked();
            } catch (IOException ignored) {
                // the in-memory flag is already set
            }
            return IdleState.INSTANCE;
        } catch (StateException e) {
            String message = e.getMessage();
            return resolveResult(isBlocked, this, new MessageState(message != null ? message : "invalid"));
        }
        JsonValue jsonValue = parsePackageJson.json;
        // Media entries whose keys start with "fi:" are optional; their URLs are collected so that
        // skipping or failing to download them does not abort the package.
        Iterable keys = jsonValue.get("media").keys();
        ArrayList fiKeys = new ArrayList();
        for (Object key : keys) {
            if (StringsKt.startsWith((String) key, "fi:", false)) {
                fiKeys.add(key);
            }
        }
        ArrayList fiUrlList = new ArrayList();
        Iterator keyIterator = fiKeys.iterator();
        while (keyIterator.hasNext()) {
            String asStringOrNull = jsonValue.get("media").get((String) keyIterator.next()).get("url").asStringOrNull();
            if (asStringOrNull != null) {
                fiUrlList.add(asStringOrNull);
            }
        }
        Set fiUrls = CollectionsKt.toSet(fiUrlList);
        // Every referenced media item that does not verify as OK is downloaded before the package
        // is saved. Below 33,554,432 bytes free, a required item aborts with "low storage" and an
        // optional one is skipped. An unreachable server aborts even for optional items.
        Iterator mediaIterator = parsePackageJson.getMediaUrls().iterator();
        while (mediaIterator.hasNext()) {
            String id = (String) mediaIterator.next();
            long longValue = ((Number) this.clock.invoke()).longValue();
            if (this.mediaStore.verifyCachedFile(id, longValue) != FileStatus.OK) {
                Function0 valueSource = this.freeSpaceSource;
                if (((Number) valueSource.invoke()).longValue() < 33554432L) {
                    if (!fiUrls.contains(id)) {
                        return resolveResult(isBlocked, this, new ReasonError("low storage", 0));
                    }
                } else {
                    PlayerUtil downloadMedia = downloadMedia(id);
                    if (!(downloadMedia instanceof NoTransition)) {
                        if (downloadMedia instanceof DefaultSettings) {
                            return resolveResult(isBlocked, this, new ReasonError("media: unreachable", 0));
                        }
                        if (downloadMedia instanceof SettingsWrapper && !fiUrls.contains(id)) {
                            return resolveResult(isBlocked, this, ((SettingsWrapper) downloadMedia).parent);
                        }
                    }
                }
            }
        }
        try {
            // The package is saved only after the media checks pass; a successful save also
            // deletes the marker file and clears the flag.
            this.mediaStore.saveEntry(parsePackageJson, response.etag, locale);
            if (isBlocked || isBlocked()) {
                AssetSceneLoader assetSceneLoader2 = this.mediaStore;
                assetSceneLoader2.getClass();
                File file = new File((File) assetSceneLoader2.cacheDir, "reference.blocked");
                if (file.exists() && !file.delete()) {
                    throw new IOException("cannot clear reference block");
                }
            }
            this.blocked = false;
            return new SessionState(parsePackageJson);
        } catch (IOException e) {
            // A save failure while blocked is absorbed as IdleState; otherwise the IOException
            // propagates unchecked.
            if (isBlocked || isBlocked()) {
                return IdleState.INSTANCE;
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs one full refresh pass for the primary locale. It returns a pair of the assembled
     * packages (null when blocked or when the primary is not cached) and whether anything changed.
     */
    public final kotlin.Pair refreshPackages(String primary, boolean refreshAll) {
        IdleState idle = IdleState.INSTANCE;
        Intrinsics.checkNotNullParameter(primary, "primary");
        this.updated = false;
        PlayerUtil result = fetchPackage(primary);
        boolean changed = result instanceof SessionState;
        this.lastResult = result;
        // A blocked primary ends the pass before any eviction, sweep or download.
        if (result instanceof IdleState) {
            this.pendingCount = 0;
            return new kotlin.Pair(null, Boolean.FALSE);
        }
        PlaylistParser primaryPackage = this.mediaStore.loadLocaleCache(primary);
        if (primaryPackage == null) {
            return new kotlin.Pair(null, Boolean.FALSE);
        }
        LinkedHashMap packages = new LinkedHashMap();
        packages.put(primary, primaryPackage);
        // Other languages are refetched only when refreshAll is set or a package has already
        // changed in this pass. Once one package is updated, every later language in the list is
        // refetched too, and each language is then read from the cache either way.
        for (String language : (Iterable<String>) primaryPackage.getLanguages()) {
            if (!Intrinsics.areEqual(language, primary)) {
                if (refreshAll || changed) {
                    PlayerUtil languageResult = fetchPackage(language);
                    if (languageResult instanceof IdleState) {
                        this.lastResult = languageResult;
                        this.pendingCount = 0;
                        return new kotlin.Pair(null, Boolean.FALSE);
                    }
                    if (languageResult instanceof SessionState) {
                        changed = true;
                    }
                }
                try {
                    // loadLocaleCache throws TitledRecord without declaring it
                    if (false) {
                        throw (TitledRecord) null;
                    }
                    PlaylistParser languagePackage = this.mediaStore.loadLocaleCache(language);
                    if (languagePackage != null) {
                        packages.put(language, languagePackage);
                    }
                } catch (TitledRecord e) {
                    this.blocked = true;
                    this.lastResult = idle;
                    this.pendingCount = 0;
                    return new kotlin.Pair(null, Boolean.FALSE);
                }
                // The block state is checked after every language, so a block that appears partway
                // through stops the pass.
                if (isBlocked()) {
                    this.lastResult = idle;
                    this.pendingCount = 0;
                    return new kotlin.Pair(null, Boolean.FALSE);
                }
            }
        }
        // Kept languages are the loaded ones, every language the primary package lists, and the
        // primary itself, so a listed language missing from the cache still keeps its package
        // files.
        Set keySet = packages.keySet();
        Set languages = SetsKt.plus(keySet, primaryPackage.getLanguages());
        LinkedHashSet keptLanguages = new LinkedHashSet(MapsKt.mapCapacity(languages.size() + 1));
        keptLanguages.addAll(languages);
        keptLanguages.add(primary);
        ArrayList allMedia = new ArrayList();
        for (PlaylistParser entry : (Iterable<PlaylistParser>) packages.values()) {
            allMedia.addAll(entry.getMediaUrls());
        }
        Iterable mediaIds = CollectionsKt.toSet(allMedia);
        AssetSceneLoader store = this.mediaStore;
        store.getClass();
        ArrayList keptPaths = new ArrayList(CollectionsKt.collectionSizeOrDefault(mediaIds, 10));
        for (String mediaId : (Iterable<String>) mediaIds) {
            keptPaths.add(store.cacheFileFor(mediaId).getAbsolutePath());
        }
        Set keptPathSet = CollectionsKt.toSet(keptPaths);
        File cacheDir = (File) store.cacheDir;
        File playerDir = new File(cacheDir, "player");
        if (!playerDir.isDirectory()) {
            playerDir = null;
        }
        kotlin.io.FileWalkDirection direction = kotlin.io.FileWalkDirection.TOP_DOWN;
        int deletedCount;
        long deletedBytes;
        if (playerDir != null) {
            // Among files accepted by FormatFunction.SWEEP_FILTER, those no loaded package
            // references are deleted, and each deleted file's config entry is dropped too.
            kotlin.sequences.Sequence playerFiles = SequencesKt.filter(FilesKt.walk(playerDir, direction), FormatFunction.SWEEP_FILTER);
            Iterator playerIterator = playerFiles.iterator();
            deletedCount = 0;
            deletedBytes = 0L;
            while (playerIterator.hasNext()) {
                File file = (File) playerIterator.next();
                String absolutePath = file.getAbsolutePath();
                String name = file.getName();
                // a partial download stays while its target file is still referenced
                boolean keptTemp = StringsKt.endsWith(name, ".tmp", false) && keptPathSet.contains(StringsKt.removeSuffix(absolutePath, ".tmp"));
                if (!keptPathSet.contains(absolutePath) && !keptTemp) {
                    long length = file.length();
                    if (file.delete()) {
                        deletedCount++;
                        deletedBytes += length;
                        ((ConcurrentHashMap) store.config).remove(absolutePath);
                    }
                }
            }
        } else {
            deletedCount = 0;
            deletedBytes = 0L;
        }
        ArrayList keptKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(keptLanguages, 10));
        Iterator languageIterator = keptLanguages.iterator();
        while (languageIterator.hasNext()) {
            keptKeys.add(AssetSceneLoader.packageKey((String) languageIterator.next()));
        }
        Set keptKeySet = CollectionsKt.toSet(keptKeys);
        File packagesDir = new File(cacheDir, "packages");
        if (!packagesDir.isDirectory()) {
            packagesDir = null;
        }
        if (packagesDir != null) {
            File[] files = packagesDir.listFiles();
            if (files != null) {
                ArrayList packageFiles = new ArrayList();
                for (File file : files) {
                    if (file.isFile()) {
                        packageFiles.add(file);
                    }
                }
                for (File file : (ArrayList<File>) packageFiles) {
                    String name = file.getName();
                    // A package file's key is its name up to the first dot, so "x.json" maps to
                    // key "x"; temporaries are left for the stale sweep below.
                    int dot = StringsKt.indexOf(name, '.', 0, false);
                    if (dot != -1) {
                        name = name.substring(0, dot);
                    }
                    if (!StringsKt.endsWith(file.getName(), ".tmp", false) && !keptKeySet.contains(name)) {
                        long length = file.length();
                        if (file.delete()) {
                            deletedCount++;
                            deletedBytes += length;
                            ((HashMap) store.packageCache).remove(name);
                        }
                    }
                }
            }
        }
        // The totals and the eviction time change only when something was actually deleted.
        if (deletedCount > 0) {
            this.evictedCount += deletedCount;
            this.evictedBytes += deletedBytes;
            this.lastEvictionTime = ((Number) this.clock.invoke()).longValue();
        }
        Iterable packageValues = packages.values();
        AssetSceneLoader sweepStore = this.mediaStore;
        long now = ((Number) this.clock.invoke()).longValue();
        File sweepDir = (File) sweepStore.cacheDir;
        if (sweepDir.isDirectory()) {
            // Files anywhere under the cache directory that StaleTempFilter accepts for the
            // current time are deleted, and failed deletions are ignored.
            kotlin.sequences.Sequence staleFiles = SequencesKt.filter(FilesKt.walk(sweepDir, direction), new StaleTempFilter(now));
            Iterator staleIterator = staleFiles.iterator();
            while (staleIterator.hasNext()) {
                ((File) staleIterator.next()).delete();
            }
        }
        ArrayList packageMedia = new ArrayList();
        for (PlaylistParser entry : (Iterable<PlaylistParser>) packageValues) {
            packageMedia.addAll(entry.getMediaUrls());
        }
        List mediaList = CollectionsKt.distinct(packageMedia);
        boolean unreachable = false;
        boolean lowStorage = false;
        int downloaded = 0;
        int missing = 0;
        int failing = 0;
        for (String mediaId : (List<String>) mediaList) {
            FileStatus fileStatus = this.mediaStore.verifyCachedFile(mediaId, ((Number) this.clock.invoke()).longValue());
            if (fileStatus == FileStatus.OK) {
                this.retryDelays.remove(mediaId);
                continue;
            }
            RetryState retry = (RetryState) this.retryDelays.get(mediaId);
            boolean fetched;
            // An item is tried only while no download in this pass has found the server
            // unreachable and once its backoff has expired; after that, the remaining non-OK items
            // are only counted.
            if (!unreachable && (retry == null || ((Number) this.clock.invoke()).longValue() >= retry.retryAt)) {
                if (((Number) this.freeSpaceSource.invoke()).longValue() < 33554432L) {
                    fetched = false;
                    lowStorage = true;
                } else {
                    PlayerUtil mediaResult = downloadMedia(mediaId);
                    if (mediaResult instanceof NoTransition) {
                        downloaded++;
                        this.retryDelays.remove(mediaId);
                        fetched = true;
                    } else {
                        if (mediaResult instanceof DefaultSettings) {
                            unreachable = true;
                        }
                        Object existing = this.retryDelays.get(mediaId);
                        if (existing == null) {
                            RetryState created = new RetryState();
                            created.attempts = 0;
                            created.retryAt = 0L;
                            existing = created;
                            this.retryDelays.put(mediaId, existing);
                        }
                        // With attempts 1, 2 and 3 the delays are 5, 10 and 20 s; the seventh
                        // would be 320 s and is capped at 300 s, and the shift stops at 10 so it
                        // cannot overflow.
                        RetryState backoff = (RetryState) existing;
                        backoff.attempts++;
                        long retryNow = ((Number) this.clock.invoke()).longValue();
                        // doubling delay from 5 s, capped at 5 min
                        backoff.retryAt = Math.min(5000L << Math.min(backoff.attempts - 1, 10), 300000L) + retryNow;
                        fetched = false;
                    }
                }
            } else {
                fetched = false;
            }
            // Items not fetched in this pass are counted by their verified status, MISSING versus
            // any other non-OK status.
            if (!fetched) {
                if (fileStatus == FileStatus.MISSING) {
                    missing++;
                } else {
                    failing++;
                }
            }
        }
        long finishedAt = ((Number) this.clock.invoke()).longValue();
        if (missing + failing == 0) {
            this.lastIdleTime = finishedAt;
        }
        if (downloaded > 0) {
            this.lastSweepTime = finishedAt;
        }
        // Free space is checked again at the end, so stats report low storage even when no
        // download was attempted.
        if (!lowStorage && ((Number) this.freeSpaceSource.invoke()).longValue() < 33554432L) {
            lowStorage = true;
        }
        AssetSceneLoader statsStore = this.mediaStore;
        statsStore.getClass();
        File statsDir = (File) statsStore.cacheDir;
        // The package count includes every .json file in packages, whether or not its language was
        // part of this pass.
        File[] storedPackages = new File(statsDir, "packages").listFiles();
        int packageCount = 0;
        if (storedPackages != null) {
            for (File file : storedPackages) {
                if (file.isFile() && StringsKt.endsWith(file.getName(), ".json", false)) {
                    packageCount++;
                }
            }
        }
        List distinctMedia = CollectionsKt.distinct(mediaList);
        int cachedCount = 0;
        if (!distinctMedia.isEmpty()) {
            Iterator cachedIterator = distinctMedia.iterator();
            while (cachedIterator.hasNext()) {
                // cachedCount counts distinct media whose cache file exists, without verifying it.
                if (statsStore.cacheFileFor((String) cachedIterator.next()).isFile() && ++cachedCount < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
            }
        }
        long cacheBytes = 0L;
        if (statsDir.isDirectory()) {
            // cacheBytes is the sum of the sizes of the files under the cache directory that
            // FormatFunction.SIZE_FILTER accepts.
            kotlin.sequences.Sequence cachedFiles = SequencesKt.filter(FilesKt.walk(statsDir, direction), FormatFunction.SIZE_FILTER);
            Iterator sizeIterator = cachedFiles.iterator();
            while (sizeIterator.hasNext()) {
                cacheBytes = ((File) sizeIterator.next()).length() + cacheBytes;
            }
        }
        this.stats = new CacheStats(missing, failing, lowStorage, packageCount, cachedCount, cacheBytes, this.lastIdleTime, this.lastSweepTime, this.evictedCount, this.evictedBytes, this.lastEvictionTime);
        AppHooks.sink = this.stats;
        this.pendingCount = downloaded;
        // The pass reports a change when any media was downloaded or any package was updated.
        boolean refreshed = this.pendingCount > 0 ? true : changed;
        return new kotlin.Pair(new PrimaryEntryHolder(primary, packages), Boolean.valueOf(refreshed));
    }

    /**
     * Assembles the primary package and the other languages it lists purely from the cache, with
     * no network access. Returns null when blocked before or after the reads, or when the primary
     * is not cached; listed languages missing from the cache are left out.
     */
    public final PrimaryEntryHolder selectPackage(String primary) {
        Intrinsics.checkNotNullParameter(primary, "primary");
        if (isBlocked()) {
            return null;
        }
        PlaylistParser loadLocaleCache = this.mediaStore.loadLocaleCache(primary);
        if (loadLocaleCache == null) {
            return null;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put(primary, loadLocaleCache);
        Iterator<String> languages = loadLocaleCache.getLanguages().iterator();
        while (languages.hasNext()) {
            String language = languages.next();
            if (!Intrinsics.areEqual(language, primary)) {
                PlaylistParser loadLocaleCache2 = this.mediaStore.loadLocaleCache(language);
                if (loadLocaleCache2 != null) {
                    linkedHashMap.put(language, loadLocaleCache2);
                }
            }
        }
        if (isBlocked()) {
            return null;
        }
        return new PrimaryEntryHolder(primary, linkedHashMap);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
