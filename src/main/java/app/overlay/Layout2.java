/*
 * Pairs a list of widths with a list of positions as one value, which is compared and hashed by
 * the contents of both lists.
 */
package app.overlay;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Layout2 {
    public final List widths;
    public final List positions;

    public Layout2(List widths, List positions) {
        this.widths = widths;
        this.positions = positions;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Layout2)) {
            return false;
        }
        Layout2 other = (Layout2) o;
        if (!Intrinsics.areEqual(widths, other.widths)) {
            return false;
        }
        return Intrinsics.areEqual(positions, other.positions);
    }

    @Override
    public final int hashCode() {
        // Combines both list hashes, so layouts that are equal under equals hash alike; changing a
        // list afterwards changes the hash.
        return positions.hashCode() + widths.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "Layout(widths=" + widths + ", positions=" + positions + ")";
    }
}
