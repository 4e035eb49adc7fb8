package app.overlay;

/**
 * One live endpoint the poller asks: its path under the base URL and the wait after a 304.
 */
public final class LiveEndpoint {
    public final String path;
    public final long intervalMs;

    public LiveEndpoint(String path, long intervalMs) {
        this.path = path;
        this.intervalMs = intervalMs;
    }

    /** The key the live cache files the answer under. */
    public final String key() {
        return this.path;
    }
}
