package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import app.layout.AssetSceneLoader;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bitmap cache of a playlist. get() answers from memory and starts a download (TaskRunner kind 9 on
 * the "tpl-img" thread) for a url not seen yet; a failed url is not tried again.
 */
public final class ImageCache {
    public final Context context;
    public final String label;
    /**
     * Most downloads queued at once; further urls wait for a later get().
     */
    public final int maxEntries;
    public final LruCache<String, Bitmap> memoryCache;
    public final Map<String, Boolean> failed = new ConcurrentHashMap<>();
    public final Set<String> pending = ConcurrentHashMap.newKeySet();
    public volatile int loadedCount;
    public volatile String lastError;
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));

    public ImageCache(Context context, int maxEntries, int maxBytes, String label) {
        this.context = context;
        this.label = label;
        this.maxEntries = maxEntries;
        this.memoryCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public final Bitmap getCached(String url) {
        return this.memoryCache.get(url);
    }

    public final Bitmap get(String url) {
        Bitmap bitmap = this.memoryCache.get(url);
        if (bitmap == null) {
            prefetch(url);
        }
        return bitmap;
    }

    public final void prefetch(String url) {
        if (this.memoryCache.get(url) != null || this.failed.containsKey(url) || this.pending.size() >= this.maxEntries
                || !this.pending.add(url)) {
            return;
        }
        this.executor.execute(new TaskRunner(this, url, 9));
    }

    /**
     * Loads a url: http(s) from the network, an absolute path from disk, anything else from the
     * app's assets. Returns null when the data is not a picture.
     */
    public final Bitmap download(String url) throws Exception {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        }
        if (new File(url).isAbsolute()) {
            return BitmapFactory.decodeFile(url);
        }
        try (InputStream in = this.context.getAssets().open(url)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The downloaded file of a media url of this content (under filesDir/label/player/), or null. */
    public final File file(String url) {
        File file = new AssetSceneLoader(new File(this.context.getFilesDir(), this.label)).cacheFileFor(url);
        return file.isFile() ? file : null;
    }

    /**
     * Stats part of the tpl-perf.log line.
     */
    public final String stats() {
        return " img=" + this.loadedCount + "/" + this.pending.size() + "p/" + this.failed.size() + "f";
    }
}
