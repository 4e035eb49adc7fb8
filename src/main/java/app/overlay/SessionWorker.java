package app.overlay;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;


/** State of a connection worker; {@link #stop()} ends it. */
public final class SessionWorker {
    public final HttpFetcher connection;
    public final String label;
    public final String token;
    public final SessionCache store;
    public final Function0 onEvent;
    public final Function0 clock;
    public final Function1 onDone;

    /**
     * Volatile because the worker reads it without holding the lock.
     */
    public volatile boolean stopped;
    public Thread worker;

    public final Object lock = new Object();

    public long deadline;
    public int retryCount;
    public long lastPing;
    /** Requests, received bytes and changed answers, for the stats line. */
    public volatile long fetches;
    public volatile long bytes;
    public volatile int changes;

    public SessionWorker(HttpFetcher connection, String label, String token,
                         SessionCache store, ViewListener onEvent, StringLambda onDone) {
        this.connection = connection;
        this.label = label;
        this.token = token;
        this.store = store;
        this.onEvent = onEvent;
        // The clock is always this source, whatever the caller passes.
        this.clock = TimeSource.WALL_TIME_ALT;
        this.onDone = onDone;
    }

    /** Marks the worker stopped and wakes it if it waits on the lock. */
    public final void stop() {
        // Set before notifyAll so a waiter woken on the lock already sees the stop.
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        // Only drops the reference; the thread ends once it observes stopped.
        worker = null;
    }
}
