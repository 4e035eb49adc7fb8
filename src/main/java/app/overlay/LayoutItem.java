/*
 * Immutable holder of seven values: a height, a gap before, an optional gap when the previous item
 * is empty, a value after when empty, two flags and a minimum height. equals, hashCode and
 * toString cover all seven fields, so two items with equal fields behave as the same key in maps
 * and sets.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

public final class LayoutItem {
    public final float height;
    public final float gapBefore;
    /**
     * The only nullable field; in equals null matches only null, and in hashCode it contributes 0.
     */
    public final Float gapWhenPreviousEmpty;
    public final float afterWhenEmpty;
    public final boolean contentEmpty;
    public final boolean autoBefore;
    public final float minHeight;

    public LayoutItem(float height, float gapBefore, Float gapWhenPreviousEmpty, float afterWhenEmpty, boolean contentEmpty, boolean autoBefore, float minHeight) {
        this.height = height;
        this.gapBefore = gapBefore;
        this.gapWhenPreviousEmpty = gapWhenPreviousEmpty;
        this.afterWhenEmpty = afterWhenEmpty;
        this.contentEmpty = contentEmpty;
        this.autoBefore = autoBefore;
        this.minHeight = minHeight;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LayoutItem)) {
            return false;
        }
        LayoutItem layoutItem = (LayoutItem) obj;
        // Float.compare is used instead of == so NaN equals NaN and 0.0f differs from -0.0f,
        // matching Float.hashCode and keeping equals and hashCode consistent.
        if (Float.compare(this.height, layoutItem.height) != 0 || Float.compare(this.gapBefore, layoutItem.gapBefore) != 0 || !Intrinsics.areEqual(this.gapWhenPreviousEmpty, layoutItem.gapWhenPreviousEmpty) || Float.compare(this.afterWhenEmpty, layoutItem.afterWhenEmpty) != 0 || this.contentEmpty != layoutItem.contentEmpty || this.autoBefore != layoutItem.autoBefore || Float.compare(this.minHeight, layoutItem.minHeight) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Float.hashCode(this.height) * 31;
        int gapBeforeHash = Float.hashCode(this.gapBefore);
        int i = 0;
        Float f = this.gapWhenPreviousEmpty;
        if (f != null) {
            i = f.hashCode();
        }
        // A 31-multiplier fold in declaration order: each step multiplies the running hash by 31
        // and adds the next field's hash, ending with minHeight.
        return Float.hashCode(this.minHeight) + ((Boolean.hashCode(this.autoBefore) + ((Boolean.hashCode(this.contentEmpty) + ((Float.hashCode(this.afterWhenEmpty) + ((((gapBeforeHash + hashCode) * 31) + i) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        float height = this.height;
        float gapBefore = this.gapBefore;
        Float gapWhenPreviousEmpty = this.gapWhenPreviousEmpty;
        float afterWhenEmpty = this.afterWhenEmpty;
        boolean contentEmpty = this.contentEmpty;
        boolean autoBefore = this.autoBefore;
        float minHeight = this.minHeight;
        // The text starts with Item( rather than the class name.
        StringBuilder sb = new StringBuilder("Item(height=");
        sb.append(height);
        sb.append(", gapBefore=");
        sb.append(gapBefore);
        sb.append(", gapWhenPreviousEmpty=");
        sb.append(gapWhenPreviousEmpty);
        sb.append(", afterWhenEmpty=");
        sb.append(afterWhenEmpty);
        sb.append(", contentEmpty=");
        sb.append(contentEmpty);
        sb.append(", autoBefore=");
        sb.append(autoBefore);
        sb.append(", minHeight=");
        sb.append(minHeight);
        sb.append(")");
        return sb.toString();
    }
}
