package app.overlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Completes one request by its captured id when a screenshot result arrives.
 */
public final class ResultCallback2 extends Lambda implements Function2 {
    public final CommandProcessor owner;
    public final int requestId;

    public ResultCallback2(CommandProcessor commandProcessor, int requestId) {
        super(2);
        this.owner = commandProcessor;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String status = (String) obj;
        String text = (String) obj2;
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(text, "text");
        // The busy flag is cleared before finish is called.
        this.owner.screenshotBusy = false;
        // Any status other than exactly "done" is reported as "failed".
        this.owner.finish(status.equals("done") ? "done" : "failed", this.requestId, text);
        return Unit.INSTANCE;
    }

    public final void onFinished(String status, String text) {
        invoke(status, text);
    }
}
