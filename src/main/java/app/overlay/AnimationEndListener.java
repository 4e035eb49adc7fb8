package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Runs its MenuAction when the animation ends (VideoOverlay.animateAlpha: the fade of a stopped
 * video, after which MenuAction kind 3 releases the player entry).
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final MenuAction onEnd;

    public AnimationEndListener(MenuAction onEnd) {
        this.onEnd = onEnd;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.onEnd.invoke();
    }
}
