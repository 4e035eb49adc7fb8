package app.overlay;

/** Figures of one film package sync pass, published by UpdateRequest in AppHooks.sink. */
public final class CacheStats {
    public final int missing;
    public final int failing;
    public final boolean lowStorage;
    public final int packageCount;
    public final int cachedCount;
    public final long cacheBytes;
    public final long lastIdleTime;
    public final long lastSweepTime;
    public final int evictedCount;
    public final long evictedBytes;
    public final long lastEvictionTime;

    public CacheStats(int missing, int failing, boolean lowStorage, int packageCount, int cachedCount, long cacheBytes,
                      long lastIdleTime, long lastSweepTime, int evictedCount, long evictedBytes, long lastEvictionTime) {
        this.missing = missing;
        this.failing = failing;
        this.lowStorage = lowStorage;
        this.packageCount = packageCount;
        this.cachedCount = cachedCount;
        this.cacheBytes = cacheBytes;
        this.lastIdleTime = lastIdleTime;
        this.lastSweepTime = lastSweepTime;
        this.evictedCount = evictedCount;
        this.evictedBytes = evictedBytes;
        this.lastEvictionTime = lastEvictionTime;
    }
}
