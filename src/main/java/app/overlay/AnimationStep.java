/*
 * Runs one of three UI actions for a ChannelOverlay, either posted directly or used as an animator
 * end action. The left nudge chains into the return step by passing a new instance with kind 2 as
 * its end action, so the dots move 10 units (converted by toPx) left over 60 ms, then slide back
 * to zero over another 60 ms.
 */
package app.overlay;

import android.view.View;
import android.view.ViewPropertyAnimator;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 submits the PIN; kinds 1 and 2 nudge the PIN dots left and back.
 */
public final class AnimationStep implements Runnable {

	public final int kind;
	public final ChannelOverlay owner;

public AnimationStep(ChannelOverlay owner, int kind) {
	super();
		this.owner = owner;
		this.kind = kind;
	}

@Override
public void run() {
	switch (this.kind) {
	case 0: {
		ChannelOverlay overlay = this.owner;
		Intrinsics.checkNotNullParameter(overlay, "this$0");
		overlay.submitPin();
		break;
	}
	case 1: {
		ChannelOverlay overlay = this.owner;
		Intrinsics.checkNotNullParameter(overlay, "this$0");
		View pinDots = overlay.pinDots;
		// Without a pin dots view there is nothing to animate, so the chain stops here and no
		// return step is scheduled.
		if (pinDots == null)
			return;
		ViewPropertyAnimator animator = pinDots.animate();
		if (animator == null)
			return;
		animator = animator.translationX((float) (-overlay.toPx(10)));
		if (animator == null)
			return;
		animator = animator.setDuration(60L);
		if (animator == null)
			return;
		animator = animator
				.withEndAction((Runnable) new AnimationStep(overlay, 2));
		if (animator == null)
			return;
		animator.start();
		break;
	}
	// Any kind other than 0 or 1 lands here and resets translationX to 0, whatever offset the dots
	// had.
	default: {
		ChannelOverlay overlay = this.owner;
		Intrinsics.checkNotNullParameter(overlay, "this$0");
		View pinDots = overlay.pinDots;
		ViewPropertyAnimator animator = pinDots == null ? null : pinDots.animate();
		if (animator == null)
			return;
		animator = animator.translationX(0.0F);
		if (animator == null)
			return;
		animator = animator.setDuration(60L);
		if (animator == null)
			return;
		animator.start();
	}
	}
}}
