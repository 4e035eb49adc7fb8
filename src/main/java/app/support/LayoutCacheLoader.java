package app.support;

import android.graphics.RectF;

import java.util.ArrayList;

import app.overlay.CachedLayout;
import app.overlay.FilterGroup;
import app.overlay.FlatShape;
import kotlin.jvm.functions.Function0;

/**
 * Lazily computes FilterGroup.layoutCache: the flattened static shapes of a group without a filter
 * and their bounds in the group's units, or null when the group cannot be drawn as one bitmap.
 * Groups filled only with gradients are rastered at half scale, since smooth fills lose nothing.
 */
public final class LayoutCacheLoader extends kotlin.jvm.internal.Lambda implements Function0 {
    public final int kind;
    public final FilterGroup group;

    public LayoutCacheLoader(int kind, FilterGroup group) {
        super(0);
        this.kind = kind;
        this.group = group;
    }

    @Override
    public final Object invoke() {
        if (group.filter != null) {
            return null;
        }
        ArrayList shapes = new ArrayList();
        if (!FilterGroup.collectFlatShapes(shapes, group, 0.0f, 0.0f, 1.0f) || shapes.isEmpty()) {
            return null;
        }
        RectF bounds = new RectF();
        RectF outline = new RectF();
        boolean gradientsOnly = true;
        for (Object item : shapes) {
            FlatShape flat = (FlatShape) item;
            flat.shape.fillPath.computeBounds(outline, true);
            outline.offset(flat.posX, flat.posY);
            bounds.union(outline);
            if (flat.shape.shape.colorSource != null) {
                gradientsOnly = false;
            }
        }
        if (bounds.isEmpty()) {
            return null;
        }
        return new CachedLayout(bounds.left, bounds.top, bounds.right, bounds.bottom, gradientsOnly, shapes);
    }
}
