package app.overlay;

/**
 * Render-recovery statistics from PlayerUtil.buildHistoryStats: recovery counts kept in prefs
 * (natural, injected), natural recoveries in the last 24 h and hour, and the last journal entry.
 */
public final class RenderRecovery {
    public final int natural;
    public final int injected;
    public final int natural24h;
    public final int natural1h;
    public final String lastLevel;
    public final long lastAtSec;
    public final long lastDurationMs;

    public RenderRecovery(int natural, int injected, int natural24h, int natural1h, String lastLevel, long lastAtSec,
            long lastDurationMs) {
        this.natural = natural;
        this.injected = injected;
        this.natural24h = natural24h;
        this.natural1h = natural1h;
        this.lastLevel = lastLevel;
        this.lastAtSec = lastAtSec;
        this.lastDurationMs = lastDurationMs;
    }
}
