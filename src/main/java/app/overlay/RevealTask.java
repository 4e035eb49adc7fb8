/*
 * Delayed step that plays a GreetingOverlay's entrance: a circular reveal of the dim layer, then
 * staggered overshoot animations for ring, title, body and, when chips or enter is set, the chip
 * row. It first checks that the overlay is not destroyed and still shows the same kind, so a
 * reveal scheduled for an earlier greeting does nothing. Afterwards it starts the ring pulsing and
 * posts a ScreenTask of kind 1 for 2600 ms later.
 */
package app.overlay;

import android.animation.Animator;
import android.view.ViewAnimationUtils;
import android.view.animation.OvershootInterpolator;
import kotlin.jvm.internal.Intrinsics;

public final class RevealTask implements Runnable {
	public final GreetingOverlay screen;
	public final String revealMode;
	public final int centerX;
	public final int centerY;
	public final boolean animateExtra;
	public final boolean animateAll;

	public RevealTask(GreetingOverlay screen, String mode, int cx, int cy,
            boolean showChips, boolean enter) {
		this.screen = screen;
		this.revealMode = mode;
		this.centerX = cx;
		this.centerY = cy;
		this.animateExtra = showChips;
		this.animateAll = enter;
	}

	@Override
	public void run() {
		final GreetingOverlay overlay = this.screen;
		final String mode = this.revealMode;
		final int cx = this.centerX;
		final int cy = this.centerY;
		final boolean chips = this.animateExtra;
		final boolean enter = this.animateAll;

		Intrinsics.checkNotNullParameter(overlay, "this$0");
		Intrinsics.checkNotNullParameter(mode, "$mode");
		if (overlay.destroyed)
			return;
		if (!Intrinsics.areEqual(overlay.currentKind, mode))
			return;
		// The radius reaches the farthest corner from the centre: on a 1000x600 layout with centre
		// (200,100), max(200,800)=800 and max(100,500)=500 give hypot ≈ 943.
		float maxRadius = (float) Math.hypot(
				(float) Math.max(cx, overlay.rootLayout.getWidth() - cx),
				(float) Math.max(cy, overlay.rootLayout.getHeight() - cy));
		// Any exception from creating or starting the reveal is ignored, so the remaining
		// animations still run.
		try {
			final Animator circular = ViewAnimationUtils.createCircularReveal(overlay.dim, cx, cy, 0.0F, maxRadius);
			circular.setDuration(1100L);
			circular.setInterpolator(overlay.easeOut);
			circular.start();
		} catch (Exception ignored) {
		}
		// Start delays of 350, 650, 900 (chips) and 1150 ms stagger the elements. Each animates to
		// full opacity, scale 1 or zero translation, so movement shows only if the views were
		// given other starting values beforehand.
		overlay.ring.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(350).setDuration(700)
				.setInterpolator(new OvershootInterpolator(1.4f)).start();
		overlay.titleView.animate().alpha(1f).translationY(0f).setStartDelay(650).setDuration(800)
				.setInterpolator(new OvershootInterpolator(1.15f)).start();
		overlay.bodyView.animate().alpha(1f).translationY(0f).setStartDelay(1150).setDuration(800)
				.setInterpolator(new OvershootInterpolator(1.05f)).start();
		if (chips || enter)
			overlay.chipRow.animate().alpha(1f).translationY(0f).setStartDelay(900).setDuration(700)
					.setInterpolator(new OvershootInterpolator(1.2f)).start();
		overlay.ring.setPulsing(true);
		overlay.handler.postDelayed(new ScreenTask(overlay, 1), 2600);
	}
}
