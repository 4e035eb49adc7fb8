package app.overlay;

import java.util.List;

/**
 * The departures of one transit line (TransitDeparture items).
 */
public final class Group {
    public final List items;

    public Group(List items) {
        this.items = items;
    }
}
