package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * An error state holding a reason text and a numeric code.
 */
public final class ReasonError extends PlayerUtil {
    public final int code;
    public final String reason;

    public ReasonError(String reason, int code) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
        this.code = code;
    }
}
