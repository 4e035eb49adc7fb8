/*
 * Maps the animated value to a zoom from 1 to 1.08 and a leftward pan of up to dp(30); at 0.5 the
 * scale is 1.04 and the shift is dp(15) to the left.
 */
package app.overlay

import android.animation.ValueAnimator
import android.widget.ImageView

class BackdropAnimationListener(
    val layer: ImageView,
    val overlay: GreetingOverlay,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(anim: ValueAnimator) {
        val value = anim.animatedValue as Float
        val scale = 1f + value * 0.08f
        layer.scaleX = scale
        layer.scaleY = scale
        layer.translationX = -value * overlay.dp(30)
    }
}
