package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * A single upcoming departure. {@code departureEpoch} is in seconds; the
 * minutes remaining are derived against a given current time in milliseconds.
 */
public final class TransitDeparture {
    public final String line;
    public final String destination;
    public final String mode;
    public final long departureEpoch;
    public final String timeLabel;
    public final int stopCount;
    public final boolean realtime;
    public final String stopName;

    public TransitDeparture(String line, String to, String mode, long departureEpoch, String hm, int stops, boolean realtime, String stop) {
        Intrinsics.checkNotNullParameter(line, "line");
        Intrinsics.checkNotNullParameter(to, "to");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(hm, "hm");
        Intrinsics.checkNotNullParameter(stop, "stop");
        this.line = line;
        this.destination = to;
        this.mode = mode;
        this.departureEpoch = departureEpoch;
        this.timeLabel = hm;
        this.stopCount = stops;
        this.realtime = realtime;
        this.stopName = stop;
    }

    /**
     * Seconds are turned into milliseconds before subtracting. The result is floored and never
     * negative. Departure 1,000,000 s at now 999,850,000 ms leaves 150,000 ms, which gives 2. Past
     * departures give 0.
     */
    public final int minutesUntil(long nowMillis) {
        return (int) Math.max(0L, ((this.departureEpoch * 1000) - nowMillis) / 60000);
    }
}
