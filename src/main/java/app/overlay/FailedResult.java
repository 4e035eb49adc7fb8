package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Render-health fault with a reason; processLevel asks for recovery at process scope at least.
 */
public final class FailedResult extends PlayerUtil implements HealthResult {
    public final boolean processLevel;
    public final String reason;

    public FailedResult(String reason, boolean processLevel) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
        this.processLevel = processLevel;
    }
}
