/*
 * Keeps a process-wide cache of bitmaps keyed by string, and load hands the actual loading to a
 * single background thread. Every shared collection is guarded by synchronizing on cache. load
 * claims a key in pendingKeys under that lock before handing it to BitmapLoadTask, so duplicate
 * requests return early. clearAll does not recycle bitmaps at once: it queues them with a
 * timestamp in recentTimes, and recycleExpired, run at the start of each load, recycles only those
 * queued long enough.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public abstract class BitmapCache {
    public static final ExecutorService loader = Executors.newSingleThreadExecutor(new NamedThreadFactory(3));
    /**
     * The third argument true makes the map access-ordered, so get moves an entry to the end and
     * iteration runs from least to most recently used.
     */
    public static final LinkedHashMap cache = new LinkedHashMap(64, 0.75f, true);
    public static final HashSet pendingKeys = new HashSet();
    public static final HashSet skippedKeys = new HashSet();
    /**
     * Pairs of (uptime millis, Bitmap) in the order they were released; recycleExpired relies on
     * this order to stop at the first entry that is still too young.
     */
    public static final ArrayDeque recentTimes = new ArrayDeque();
    public static final AtomicLong loadCount = new AtomicLong();
    public static final AtomicLong recycleCount = new AtomicLong();
    public static long cacheBytes;

    public static Bitmap get(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        Object obj = cache;
        synchronized (obj) {
            return (Bitmap) cache.get(key);
        }
    }

    public static void load(String key, int width, int height, Function1 onLoaded) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Computed in long at four bytes per pixel so large sizes cannot overflow int; for example
        // 4096 by 2048 gives 33554432, above the limit, so that key goes into skippedKeys.
        long byteCount = (long) width * height * 4;
        LinkedHashMap linkedHashMap = cache;
        synchronized (linkedHashMap) {
            recycleExpired(SystemClock.uptimeMillis());
            if (linkedHashMap.containsKey(key) || pendingKeys.contains(key) || skippedKeys.contains(key)) {
                return;
            }
            // Bitmaps above 24 MB are never loaded
            if (byteCount > 25165824L) {
                skippedKeys.add(key);
                return;
            }
            pendingKeys.add(key);
        }
        // Runs outside the lock while the key stays in pendingKeys, so repeated load calls for the
        // same key return early.
        loader.execute(new BitmapLoadTask(width, height, onLoaded, key, byteCount));
    }

    public static String stats() {
        synchronized (cache) {
            Object[] args = new Object[3];
            args[0] = Long.valueOf(loadCount.get());
            args[1] = Long.valueOf(recycleCount.get());
            args[2] = Double.valueOf(cacheBytes / 1048576.0);
            String str = String.format(Locale.ROOT, " gr=%d/%d %.1fMB", Arrays.copyOf(args, 3));
            return str;
        }
    }

    public static void recycleExpired(long now) {
        while (true) {
            ArrayDeque deque = recentTimes;
            if (deque.isEmpty()) {
                return;
            }
            if (deque.isEmpty()) {
                throw new NoSuchElementException("ArrayDeque is empty.");
            }
            // Released bitmaps are recycled only after 3 seconds
            if ((now - ((Number) ((Pair) deque.first()).getFirst()).longValue()) < 3000L) {
                break;
            }
            ((Bitmap) ((Pair) deque.removeFirst()).getSecond()).recycle();
        }
    }

    public static void clearAll(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        LinkedHashMap linkedHashMap = cache;
        synchronized (linkedHashMap) {
            long now = SystemClock.uptimeMillis();
            for (Bitmap bitmap : (Collection<Bitmap>) linkedHashMap.values()) {
                recentTimes.addLast(new Pair(Long.valueOf(now), bitmap));
            }
            recycleCount.addAndGet(cache.size());
            cache.clear();
            cacheBytes = 0;
        }
    }
}
