package app.overlay;

import kotlin.text.Regex;

/** Line pattern of `dumpsys SurfaceFlinger --latency` output: columns split on whitespace. */
public final class LatencySample {
    public static final Regex Companion = new Regex("\\s+");

    private LatencySample() {
    }
}
