package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one request's outcome. Status and result must be non-null, and they and done can still
 * change after construction.
 */
public final class CommandResult {
    public final int requestId;
    public String status;
    public String result;
    public boolean done;

    public CommandResult(int requestId, String status, String result, boolean done) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(result, "result");
        this.requestId = requestId;
        this.status = status;
        this.result = result;
        this.done = done;
    }
}
