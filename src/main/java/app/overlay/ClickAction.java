/*
 * Click listener whose kind chooses between two actions stored in untyped target and payload
 * slots. Kind 0 passes the stored list item to an onPick callback. Any other kind first hides the
 * activity's overlay, then passes the package string to lastScreenSleepMillis.
 */
package app.overlay;

import android.view.View;

import no.noviera.player.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class ClickAction implements View.OnClickListener {
	public final int kind;
	public final Object target;
	public final Object payload;

public ClickAction(Object target, Object payload, int kind) {
	super();
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public final void onClick(View view) {
		switch (this.kind) {
		case 0: {
			Function1 onPick = (Function1) this.target;
			Intrinsics.checkNotNullParameter(onPick, "$onPick");
			ListItem it = (ListItem) this.payload;
			Intrinsics.checkNotNullParameter(it, "$it");
			onPick.invoke(it);
			break;
		}
		default: {
			MainActivity current = MainActivity.currentActivity;
			MainActivity activity = (MainActivity) this.target;
			Intrinsics.checkNotNullParameter(activity, "this$0");
			String pkg = (String) this.payload;
			Intrinsics.checkNotNullParameter(pkg, "$pkg");
			activity.hideOverlay(false);
			activity.lastScreenSleepMillis(pkg);
			break;
		}
		}
	}
}
