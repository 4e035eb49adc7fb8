/*
 * One click listener class serving several buttons: kind picks the action, and target holds what
 * it acts on.
 */
package app.overlay;

import android.view.View;

import kotlin.jvm.functions.Function0;
import no.noviera.player.UpdateNoticeActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchClickListener implements View.OnClickListener {
    /**
     * Either a Function0 or an UpdateNoticeActivity, depending on kind.
     */
    public final Object target;
    public final int kind;

    public DispatchClickListener(int i, Object target) {
        this.kind = i;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        Object oc = this.target;
        // Kinds 0, 1 and 2 all run target as a no-argument function; any other kind casts target
        // to UpdateNoticeActivity and calls proceed, so a mismatched target throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                Function0 onOpen = (Function0) oc;
                Intrinsics.checkNotNullParameter(onOpen, "$onOpen");
                onOpen.invoke();
                return;
            case 1:
                ((Function0) oc).invoke();
                return;
            case 2:
                Function0 onClick = (Function0) oc;
                Intrinsics.checkNotNullParameter(onClick, "$onClick");
                onClick.invoke();
                return;
            default:
                int i = UpdateNoticeActivity.ZERO;
                UpdateNoticeActivity activity = (UpdateNoticeActivity) oc;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.proceed();
                return;
        }
    }
}
