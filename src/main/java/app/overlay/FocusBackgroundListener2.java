package app.overlay;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Unlike FocusHighlighter, no mode here changes translationZ or runs a callback.
 */
public final class FocusBackgroundListener2 implements View.OnFocusChangeListener {
    // 0 swaps the background only; other modes also scale the view.
    public final int mode;
    public final GradientDrawable focusedBackground;
    public final GradientDrawable normalBackground;

    public FocusBackgroundListener2(GradientDrawable gradientDrawable, GradientDrawable gradientDrawable2, int mode) {
        this.mode = mode;
        this.focusedBackground = gradientDrawable;
        this.normalBackground = gradientDrawable2;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        // Mode 1 and the default branch behave the same. Both swap the background and scale the
        // view by 6% over 160 ms, returning to 1.0 when focus is lost.
        switch (mode) {
            case 0:
                {
                    view.setBackground(!z ? this.normalBackground : this.focusedBackground);
                    return;
                }
            case 1:
                {
                    view.setBackground(!z ? this.normalBackground : this.focusedBackground);
                    view.animate().scaleX(z ? 1.06F : 1.0F).scaleY(z ? 1.06F : 1.0F).setDuration(160L).start();
                    return;
                }
            default:
                {
                    view.setBackground(!z ? this.normalBackground : this.focusedBackground);
                    view.animate().scaleX(z ? 1.06F : 1.0F).scaleY(z ? 1.06F : 1.0F).setDuration(160L).start();
                    return;
                }
        }
    }
}
