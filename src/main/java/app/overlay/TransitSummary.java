/*
 * Holds a list of items and a summary string; only summary is checked non-null at construction.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class TransitSummary {
    public final List items;
    public final String summary;

    public TransitSummary(ArrayList items, String summary) {
        Intrinsics.checkNotNullParameter(summary, "summary");
        this.items = items;
        this.summary = summary;
    }
}
