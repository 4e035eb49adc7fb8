/*
 * Applies each animated float value either as the target view's alpha in mode 0 or, in any other
 * mode, as a WheelMenuView's animation fraction followed by a redraw.
 */
package app.overlay

import android.animation.ValueAnimator
import android.view.View

class ViewAnimationListener(val target: View, val mode: Int) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (this.mode) {
            0 -> {
                this.target.setAlpha(animation.animatedValue as Float)
            }
            else -> {
                val wm = this.target as WheelMenuView
                val v = animation.animatedValue as Float
                wm.animFraction = v
                wm.invalidate()
            }
        }
    }
}
