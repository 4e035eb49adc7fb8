/*
 * Feeds each animation frame into the spinner: kind 0 sets its angle, any other kind sets its
 * glow, then it asks for a redraw.
 */
package app.overlay

import android.animation.ValueAnimator

class FloatUpdateListener(
    val view: SpinnerView,
    val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(anim: ValueAnimator) {
        if (kind == 0) {
            view.angle = anim.animatedValue as Float
        } else {
            view.glow = anim.animatedValue as Float
        }
        view.invalidate()
    }
}
