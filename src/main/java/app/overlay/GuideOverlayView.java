package app.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The full-screen layer OverlayMenu.show returns: a dim backdrop that the menu cards are added
 * to, with a row of remote-key hints (key, label) along the bottom edge.
 */
public final class GuideOverlayView extends FrameLayout {
    public final boolean dark;
    public final int accent;

    public GuideOverlayView(Activity activity, boolean dark, int accent, List<TextPair> items) {
        super(activity);
        this.dark = dark;
        this.accent = accent;
        setBackgroundColor(dark ? Color.argb(200, 5, 9, 18) : Color.argb(200, 238, 242, 248));
        setClickable(true);
        float s = OverlayUi.getScale(activity);
        LinearLayout hints = new LinearLayout(activity);
        hints.setOrientation(LinearLayout.HORIZONTAL);
        hints.setGravity(Gravity.CENTER);
        for (TextPair item : items) {
            TextView key = OverlayUi.createLabel(activity, keyGlyph(item.first), 22f, OverlayUi.getTextColor(dark), true);
            TextView label = OverlayUi.createLabel(activity, item.second, 22f, OverlayUi.getIconColor(dark), false);
            LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            keyParams.setMarginStart((int) (40 * s));
            keyParams.setMarginEnd((int) (10 * s));
            hints.addView(key, keyParams);
            hints.addView(label);
        }
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.bottomMargin = (int) (28 * s);
        addView(hints, params);
    }

    private static String keyGlyph(String key) {
        switch (key) {
            case "lr": return "\u25C0 \u25B6";
            case "ok": return "OK";
            case "back": return "\u21A9";
            default: return key;
        }
    }
}
