package app.overlay;

/** Line pattern of `dumpsys SurfaceFlinger --latency` output: columns split on whitespace. */
public final class LatencySample {
    public static final h.f_2 Companion = new h.f_2("\\s+");

    private LatencySample() {
    }
}
