package app.overlay;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The focus effect is chosen by mode. The target's type must match the mode, or the cast throws
 * ClassCastException.
 */
public final class FocusHighlighter implements View.OnFocusChangeListener {
    // 0: background plus callback, 1: card scale and lift, 2: ring around a view.
    public final int mode;
    public final GradientDrawable focusedBackground;
    public final GradientDrawable normalBackground;
    public final Object target;

    public FocusHighlighter(GradientDrawable focusedBackground, GradientDrawable normalBackground, Object target, int mode) {
        this.mode = mode;
        this.focusedBackground = focusedBackground;
        this.normalBackground = normalBackground;
        this.target = target;
    }

    public FocusHighlighter(FrameLayout ring, GradientDrawable ringOn, GradientDrawable ringOff) {
        this.mode = 2;
        this.target = ring;
        this.focusedBackground = ringOn;
        this.normalBackground = ringOff;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        float unscaled = 1.0F;
        GradientDrawable normal = this.normalBackground;
        GradientDrawable focused = this.focusedBackground;
        Object target = this.target;
        switch (mode) {
            case 0:
                {
                    kotlin.jvm.functions.Function0 onFocus = (kotlin.jvm.functions.Function0) target;
                    view.setBackground(hasFocus ? focused : normal);
                    if (hasFocus) {
                        // The callback runs only when focus is gained, never when it is lost.
                        onFocus.invoke();
                    }
                    return;
                }
            case 1:
                {
                    ChannelOverlay overlay = (ChannelOverlay) target;
                    view.setBackground(hasFocus ? focused : normal);
                    // Gaining focus grows the card by 6% and lifts it by dp(8). Losing focus
                    // animates both back over the same 160 ms.
                    view.animate().scaleX(hasFocus ? 1.06F : 1.0F).scaleY(hasFocus ? 1.06F : unscaled)
                            .translationZ(hasFocus ? overlay.dp(8) : 0.0F)
                            .setDuration(160L).start();
                    return;
                }
            // Any mode other than 0 or 1 is treated as a ring.
            default:
                {
                    View ring = (FrameLayout) target;
                    // The ring changes background and scales by 4%, not the view that received
                    // focus.
                    ring.setBackground(hasFocus ? focused : normal);
                    ring.animate().scaleX(hasFocus ? 1.04F : 1.0F).scaleY(hasFocus ? 1.04F : unscaled).setDuration(160L).start();
                    return;
                }
        }
    }
}
