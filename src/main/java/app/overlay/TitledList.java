/*
 * Holds one titled list of menu items with a subtitle and a hint, all set once in the constructor.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;

public final class TitledList {
    public final String title;
    public final List<MenuItem> items;
    public final String subtitle;
    public final String hint;

    public TitledList(String title, ArrayList<MenuItem> items, String subtitle, String hint) {
        this.title = title;
        this.items = items;
        this.subtitle = subtitle;
        this.hint = hint;
    }
}
