/*
 * Pairs a routes list with a stops list, both stored as given; TransportModes reads routes as
 * Group objects.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;

public final class RouteLists {
    public final List routes;
    public final List stops;

    public RouteLists(ArrayList routes, ArrayList stops) {
        this.routes = routes;
        this.stops = stops;
    }
}
