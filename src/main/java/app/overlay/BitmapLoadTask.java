package app.overlay;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;

/**
 * One load of BitmapCache's loader thread: creates the bitmap, lets onLoaded draw into it and puts
 * it in the cache, evicting the least recently used others past the 48 MiB budget. A failed draw
 * marks the key skipped so it is not tried again.
 */
public final class BitmapLoadTask implements Runnable {
    public final int width;
    public final int height;
    public final Function1 onLoaded;
    public final String key;
    public final long byteCount;

    public BitmapLoadTask(int width, int height, Function1 onLoaded, String key, long byteCount) {
        this.width = width;
        this.height = height;
        this.onLoaded = onLoaded;
        this.key = key;
        this.byteCount = byteCount;
    }

    @Override
    public final void run() {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            onLoaded.invoke(bitmap);
            bitmap.prepareToDraw();
        } catch (Throwable t) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            synchronized (BitmapCache.cache) {
                BitmapCache.pendingKeys.remove(key);
                BitmapCache.skippedKeys.add(key);
            }
            return;
        }
        synchronized (BitmapCache.cache) {
            BitmapCache.pendingKeys.remove(key);
            BitmapCache.cache.put(key, bitmap);
            BitmapCache.cacheBytes += byteCount;
            Iterator iterator = BitmapCache.cache.entrySet().iterator();
            while (BitmapCache.cacheBytes > 50331648L && iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (!key.equals(entry.getKey())) {
                    BitmapCache.cacheBytes -= ((Bitmap) entry.getValue()).getByteCount();
                    BitmapCache.recentTimes.addLast(new Pair(SystemClock.uptimeMillis(), entry.getValue()));
                    iterator.remove();
                    BitmapCache.recycleCount.incrementAndGet();
                }
            }
            BitmapCache.loadCount.incrementAndGet();
        }
    }
}
