package app.overlay;

/**
 * The "nvf-live" package checker run by TaskRunner2 kind 4: every intervalMs it refreshes the
 * package of source (the primary language) through syncer, the languages too once per
 * fullCheckIntervalMs. A new package goes to listener; stateCallback runs while the copy is in
 * sync, changeCallback while the store is blocked.
 */
public final class LiveUpdater {
    public final UpdateRequest syncer;
    public final String source;
    public final long intervalMs;
    public final long fullCheckIntervalMs;
    public final PlayerTask3 listener;
    public final StringLambda log;
    public final ViewListener stateCallback;
    public final ViewListener changeCallback;
    public final TimeSource clock = TimeSource.WALL_TIME;
    public final Object lock = new Object();
    public volatile boolean stopped = true;
    public volatile boolean wakeRequested;
    public volatile long nextWaitMs;
    public long lastFullCheck = Long.MIN_VALUE;
    public Thread thread;

    public LiveUpdater(UpdateRequest syncer, String source, long intervalMs, PlayerTask3 listener, StringLambda log,
                       ViewListener stateCallback, ViewListener changeCallback) {
        this.syncer = syncer;
        this.source = source;
        this.intervalMs = intervalMs;
        // every language is checked again every 30 minutes
        this.fullCheckIntervalMs = 1800000L;
        this.listener = listener;
        this.log = log;
        this.stateCallback = stateCallback;
        this.changeCallback = changeCallback;
    }

    /** Ends the loop: it sees stopped at its next check or at once while waiting. */
    public final void stop() {
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        thread = null;
    }
}
