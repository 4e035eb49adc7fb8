/*
 * Focus listener for a bar card. On focus the card grows to the configured scale, gains elevation
 * and rises slightly, its rim fades in and its name text goes to full alpha. On blur all of these
 * animate back over the same 180 ms, with the name returning to 0.72.
 */
package app.overlay;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import no.noviera.player.MainActivity;
import kotlin.ranges.RangesKt;

public final class FocusAnimator implements View.OnFocusChangeListener {
    public final FrameLayout card;
    public final MainActivity activity;
    public final View rim;
    public final TextView name;

    public FocusAnimator(FrameLayout card, MainActivity activity, View rim, TextView name) {
        this.card = card;
        this.activity = activity;
        this.rim = rim;
        this.name = name;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        // The "look" setting bar_focus_pct is clamped to 100..125 and turned into a scale factor;
        // for example, the default 110 gives 1.10, and 140 is clamped to give 1.25.
        float scale = RangesKt.coerceIn(PlayerConfig.getSection("look").optInt("bar_focus_pct", 110), 100, 125) / 100f;
        this.card.animate()
            .scaleX(hasFocus ? scale : 1f)
            .scaleY(hasFocus ? scale : 1f)
            .translationZ(hasFocus ? activity.dp(14) : 0f)
            .translationY(hasFocus ? -(float) activity.dp(4) : 0f)
            .setInterpolator(decelerateInterpolator)
            .setDuration(180L)
            .start();
        this.rim.animate().alpha(hasFocus ? 1f : 0f).setDuration(180L).start();
        this.name.animate().alpha(hasFocus ? 1f : 0.72f).setDuration(180L).start();
    }
}
