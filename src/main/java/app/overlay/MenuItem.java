package app.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function0;

/**
 * A menu row. options is a raw list and may be null.
 */
public final class MenuItem {
    public final String title;
    public final String subtitle;
    public final String hint;
    public final boolean selected;
    public final Drawable icon;
    public final String warning;
    public final int priority;
    public final List options;
    public final int order;
    public final String shortLabel;
    public final Function0 action;

    // Bits of mask mark arguments that take their default value.
    public MenuItem(String name, String sub, String hint, boolean selected, Drawable icon, String warn, int priority, ArrayList options, int order, Function0 style, int mask) {
        this(name, sub, hint, (mask & 8) != 0 ? false : selected, (mask & 16) != 0 ? null : icon, (mask & 32) != 0 ? "" : warn, (mask & 64) != 0 ? 0 : priority, (mask & 128) != 0 ? null : options, (mask & 256) != 0 ? 0 : order, "", style);
    }

    public MenuItem(String name, String sub, String hint, boolean selected, Drawable icon, String warn, int priority) {
        this(name, sub, hint, selected, icon, warn, priority, null, 0, "", null);
    }

    public MenuItem(String name, String sub, String hint, boolean selected, Drawable icon, String warn, int priority, List options, int order, String shortLabel, Function0 style) {
        this.title = name;
        this.subtitle = sub;
        this.hint = hint;
        this.selected = selected;
        this.icon = icon;
        this.warning = warn;
        this.priority = priority;
        this.options = options;
        this.order = order;
        this.shortLabel = shortLabel;
        this.action = style;
    }
}
