package app.overlay;

/**
 * Immutable trace entry: timestamp, scope, flag and duration, each set once.
 */
public final class TraceRecord {
    public final boolean flagged;
    public final long timeMillis;
    public final TraceScope level;
    public final long durationMillis;

    public TraceRecord(long millis, TraceScope level, boolean flagged, long durationMillis) {
        this.timeMillis = millis;
        this.level = level;
        this.flagged = flagged;
        this.durationMillis = durationMillis;
    }
}
