/*
 * Immutable result holding a list of positions, a height and an occupied extent. equals compares
 * the list by its own equals and both floats with Float.compare. hashCode folds positions, height
 * and occupiedExtent with multiplier 31 in that order, consistent with equals.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PositionLayout {
    public final List positions;
    public final float height;
    public final float occupiedExtent;

    /**
     * The list is stored as passed, not copied, so later changes to it by the caller show up in
     * this object's equals, hashCode and toString.
     */
    public PositionLayout(ArrayList positions, float height, float occupiedExtent) {
        this.positions = positions;
        this.height = height;
        this.occupiedExtent = occupiedExtent;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PositionLayout)) {
            return false;
        }
        PositionLayout positionLayout = (PositionLayout) obj;
        if (!Intrinsics.areEqual(this.positions, positionLayout.positions) || Float.compare(this.height, positionLayout.height) != 0 || Float.compare(this.occupiedExtent, positionLayout.occupiedExtent) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Float.hashCode(this.occupiedExtent) + ((Float.hashCode(this.height) + (this.positions.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        List list = this.positions;
        float height = this.height;
        float occupiedExtent = this.occupiedExtent;
        // The text starts with Layout( rather than the class name.
        StringBuilder sb = new StringBuilder("Layout(positions=");
        sb.append(list);
        sb.append(", height=");
        sb.append(height);
        sb.append(", occupiedExtent=");
        sb.append(occupiedExtent);
        sb.append(")");
        return sb.toString();
    }
}
