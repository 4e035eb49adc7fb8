/*
 * Swaps a view's background and text color when it gains or loses focus: focused views get the
 * focused drawable and white text, unfocused ones get the normal drawable and the text color from
 * OverlayUi for the contrast setting.
 */
package app.overlay;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {
    public final GradientDrawable focusedBackground;
    public final GradientDrawable normalBackground;
    public final boolean highContrast;

    public FocusBackgroundListener(GradientDrawable focusedBackground, GradientDrawable normalBackground, boolean highContrast) {
        super();
        this.focusedBackground = focusedBackground;
        this.normalBackground = normalBackground;
        this.highContrast = highContrast;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        view.setBackground(!hasFocus ? normalBackground : focusedBackground);
        // The listener assumes a TextView; attaching it to another view type throws
        // ClassCastException on focus change.
        TextView textView = (TextView) view;
        int color;
        if (hasFocus) {
            // -1 is opaque white as an ARGB int.
            color = -1;
        } else {
            color = OverlayUi.getTextColor(this.highContrast);
        }

        textView.setTextColor(color);
    }
}
