/*
 * Static helpers for transit modes: a fixed list of six mode names, a color per mode, and filters
 * that drop departures more than 30 seconds in the past and sort the rest by departure time.
 * recentItemsOf applies recentItems to each Group in routes and then sorts the combined list
 * again, so departures from different groups interleave by time.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class TransportModes {
    public static final Map colorByMode;
    public static final List modes = CollectionsKt.listOf(new String[]{"metro", "tram", "bus", "rail", "water", "coach"});

    static {
        // Colors are ARGB ints; any mode missing from this map gets the fallback color in colorOf.
        Pair[] pairs = {new Pair("bus", -1834965), new Pair("tram", -15036445), new Pair("metro", -1016832), new Pair("rail", -7651403), new Pair("water", -15753304), new Pair("coach", -11840157)};
        colorByMode = MapsKt.mapOf(pairs);
    }

    public static List recentItems(Group s, long nowMillis) {
        Intrinsics.checkNotNullParameter(s, "s");
        ArrayList arrayList = new ArrayList();
        for (Object obj : s.items) {
            // departure times are in epoch seconds; keep those less than 30 s in the past
            if (((TransitDeparture) obj).departureEpoch * 1000L > nowMillis - 30000L) {
                arrayList.add(obj);
            }
        }
        return CollectionsKt.sortedWith(arrayList, new SortComparator(4));
    }

    public static List recentItemsOf(RouteLists d, long nowMillis) {
        Intrinsics.checkNotNullParameter(d, "d");
        ArrayList arrayList = new ArrayList();
        // Only routes is read; stops plays no part in this result.
        Iterator iterator = d.routes.iterator();
        while (iterator.hasNext()) {
            arrayList.addAll(recentItems((Group) iterator.next(), nowMillis));
        }
        return CollectionsKt.sortedWith(arrayList, new SortComparator(5));
    }

    public static int colorOf(String mode) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Integer num = (Integer) colorByMode.get(mode);
        // A mode not in the map, such as an unknown string, gets this fixed color instead of
        // failing.
        return num != null ? num.intValue() : -10193781;
    }
}
