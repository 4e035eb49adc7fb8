package app.overlay;

import java.util.ArrayList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PendingCallback {
    public final Object source;
    public final Object destination;
    public Object pending;
    public Object onComplete;

    public PendingCallback(ValueHandler source, ValueHandler destination) {
        this.source = source;
        this.destination = destination;
    }

    public boolean hasPending() {
        return this.pending != null;
    }

    // Hands the pending value to the destination once, then runs the completion callback.
    public void dispatch() {
        // Both fields are cleared before delivery, so a repeated or re-entrant call delivers
        // nothing a second time.
        Object pending = this.pending;
        if (pending == null) {
            return;
        }
        Function0 onComplete = (Function0) this.onComplete;
        this.pending = null;
        this.onComplete = null;
        try {
            ((Function1) destination).invoke(pending);
        } catch (Exception e) {
            if (onComplete != null) {
                onComplete.invoke();
                return;
            }
            return;
        } catch (Throwable e) {
            if (onComplete != null) {
                onComplete.invoke();
            }
            throw e;
        }
        if (onComplete == null) {
            return;
        }
        onComplete.invoke();
    }

    /**
     * A second use of the same fields: source holds the event and destination holds the uid base.
     */
    public PendingCallback(String event, String uidBase, ArrayList pending, Long onComplete) {
        this.source = event;
        this.destination = uidBase;
        this.pending = pending;
        this.onComplete = onComplete;
    }
}
