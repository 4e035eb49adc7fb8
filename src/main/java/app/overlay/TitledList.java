package app.overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Title with its items and subtitle; the items list is stored as passed.
 */
public final class TitledList {
    public final String title;
    public final List<String> items;
    public final String subtitle;

    public TitledList(String title, ArrayList<String> items, String subtitle) {
        this.title = title;
        this.items = items;
        this.subtitle = subtitle;
    }
}
