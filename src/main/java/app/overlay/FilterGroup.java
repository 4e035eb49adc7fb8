/*
 * Draws a group of child sprites in one of three ways. With a filter, prepareFilter first
 * validates the subtree and stores its union bounds, and draw then renders the children once into
 * a bitmap held in BitmapCache under a key built from keySeq, palette version, raster scale and
 * layer filter. Without a filter, when the renderer's ready flag is clear, the lazy layout of flat
 * shapes is rasterized through BitmapCache.load and that bitmap is drawn once it exists. Until
 * then, and in every other case, each child is drawn through SceneRenderer.drawLayer. The ready
 * flag on the shared SceneRenderer is set while children draw, so nested groups skip their own
 * layout path.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;

import kotlin.Pair;
import app.support.LayoutCacheLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class FilterGroup extends Sprite {
    public Filter filter;
    /**
     * Union of the children's layer bounds, set by prepareFilter; while it is null a filtered
     * group draws nothing.
     */
    public RectF bounds;
    public final SceneRenderer context;
    public final ArrayList children = new ArrayList();
    /**
     * Evaluated once per instance, so the filter raster key stays the same for the group's
     * lifetime and changes only with palette, scale or layer filter.
     */
    public final Lazy keySeq = LazyKt.lazy(TimeSource.COUNTER);
    public final Lazy layoutCache = LazyKt.lazy(new LayoutCacheLoader(4, this));
    /**
     * Memo of the layout raster key; the -1 sentinels never match a positive raster scale, so the
     * first layout draw always builds the key.
     */
    public String cacheKey = "";
    public int cachedStyleId = -1;
    public float cachedScale = -1f;

    public FilterGroup(SceneRenderer context) {
        super();
        this.context = context;
    }

    // Collects the plain shapes of untransformed static descendants with their accumulated offset and scale
    public static final boolean collectFlatShapes(ArrayList target, FilterGroup group, float offsetX, float offsetY, float parentScale) {
        for (Sprite child : (ArrayList<Sprite>) group.children) {
            if (child.fillPaint == null && child.strokePaint == null && child.animation == null && !child.looping && !child.finished && !child.reversed && !child.dirty && child.scaleY == 1.0F && child.alpha == 0.0F) {
                if (child instanceof RoundedShapeDrawable) {
                    RoundedShapeDrawable shape = (RoundedShapeDrawable) child;
                    if (!shape.bypassCache && shape.shape != null && shape.border == null && shape.fill == null) {
                        target.add(new FlatShape(shape, child.posX + offsetX, child.posY + offsetY, child.scaleX * parentScale));
                        continue;
                    }

                    return false;
                }

                // Only an unfiltered nested group whose whole subtree also flattens counts; any
                // other child type falls through to false.
                if (child instanceof FilterGroup && ((FilterGroup) child).filter == null && collectFlatShapes(target, (FilterGroup) child, child.posX + offsetX, child.posY + offsetY, child.scaleX * parentScale)) {
                    continue;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Images report whether their bitmap is available; groups need all descendants to pass, and
     * every other sprite passes.
     */
    public static boolean isStaticTree(Sprite sprite) {
        if (sprite instanceof ClippedImage) {
            return ((ClippedImage) sprite).ensureBitmap();
        } else if (sprite instanceof FilterGroup) {
            for (Object child : ((FilterGroup) sprite).children) {
                if (!isStaticTree((Sprite) child)) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Throws IllegalArgumentException on the first disallowed descendant, checking depth-first in
     * child order; prepareFilter runs it before computing bounds.
     */
    public static final void checkStaticSubtree(Sprite root) {
        if (root.fillPaint == null && root.strokePaint == null && root.animation == null && !root.finished && !root.reversed) {
            if (root instanceof FilterGroup) {
                if (((FilterGroup) root).filter != null) {
                    throw new IllegalArgumentException("nested group filters are not supported".toString());
                }

                for (Object child : ((FilterGroup) root).children) {
                    checkStaticSubtree((Sprite) child);
                }
            } else if (root instanceof LyricsRenderer) {
                if (((LyricsRenderer) root).timedLines != null) {
                    throw new IllegalArgumentException("group filter requires static text".toString());
                }
            } else if (root instanceof ClippedImage) {
                if (((ClippedImage) root).url == null) {
                    throw new IllegalArgumentException("group filter image needs a source".toString());
                }
            } else if (!(root instanceof RoundedShapeDrawable || root instanceof LineWipe || root instanceof PathRevealDrawable)) {
                throw new IllegalArgumentException("group filter requires static text, shapes or images");
            }
        } else {
            throw new IllegalArgumentException("group filter requires static descendants".toString());
        }
    }

    @Override
    public final void draw(Canvas canvas, float alpha, float scale) {
        Filter filter = this.filter;
        if (filter != null) {
            RectF bounds = this.bounds;
            if (bounds != null) {
                BoxGeometry raster;
                if (filter.clipRoi) {
                    // With clip_roi the raster is limited to the group's own clip rectangle; a
                    // null window means nothing is visible, so nothing is drawn this frame.
                    raster = FilterRasterBounds.groupFilterWindow(bounds, new RectF(0.0F, 0.0F, width, height), context.scale, filter.blurPx);
                    if (raster == null) {
                        return;
                    }
                } else {
                    raster = FilterRasterBounds.groupFilterRaster(bounds, context.scale, filter.blurPx);
                }

                String key = "fx:" + ((Number) keySeq.getValue()).longValue() + ":" + context.paletteVersion + ":" + raster.scale + ":" + context.layerFilter;
                Bitmap bitmap = BitmapCache.get(key);
                if (bitmap == null) {
                    // A child image not yet available skips drawing this frame rather than caching
                    // an incomplete raster.
                    for (Object child : children) {
                        if (!isStaticTree((Sprite) child)) {
                            return;
                        }
                    }

                    int bitmapWidth = raster.width;
                    int bitmapHeight = raster.height;
                    BlurGroupAction renderer = new BlurGroupAction(raster, context, this, filter, 1);
                    LinkedHashMap entries = BitmapCache.cache;
                    synchronized (entries) {
                        // Looked up again under the cache lock, so when two draws miss at once
                        // only one renders and stores the bitmap.
                        bitmap = (Bitmap) entries.get(key);
                        if (bitmap == null) {
                            // Four bytes per ARGB_8888 pixel; 25165824 bytes is 24 MiB, so 2048 x
                            // 3072 just fits while 2048 x 3073 throws.
                            long byteCount = (long) bitmapWidth * bitmapHeight * 4;
                            if (bitmapWidth <= 0 || bitmapHeight <= 0 || byteCount > 25165824L) {
                                throw new IllegalArgumentException("group raster exceeds cache budget".toString());
                            }

                            BitmapCache.recycleExpired(SystemClock.uptimeMillis());
                            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                            try {
                                renderer.invoke(bitmap);
                                bitmap.prepareToDraw();
                            } catch (Throwable t) {
                                bitmap.recycle();
                                throw t;
                            }

                            entries.put(key, bitmap);
                            BitmapCache.cacheBytes += byteCount;
                            // Evict the oldest other rasters until the cache fits its byte budget
                            Iterator iterator = entries.entrySet().iterator();
                            // Limit is 48 MiB. Entries go in the map's iteration order, and the
                            // new key is never removed by its own insertion. Evicted bitmaps are
                            // queued in recentTimes with the current uptime rather than recycled
                            // here.
                            while (BitmapCache.cacheBytes > 50331648L && iterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) iterator.next();
                                if (!Objects.equals(entry.getKey(), key)) {
                                    BitmapCache.cacheBytes -= (long) ((Bitmap) entry.getValue()).getByteCount();
                                    BitmapCache.recentTimes.addLast(new Pair(SystemClock.uptimeMillis(), entry.getValue()));
                                    iterator.remove();
                                    BitmapCache.recycleCount.incrementAndGet();
                                }
                            }

                            BitmapCache.loadCount.incrementAndGet();
                        }
                    }
                }

                context.workPaint.setAlpha(RangesKt.coerceIn((int) (alpha * 255.0F), 0, 255));
                float left = raster.left;
                float top = raster.top;
                // Dividing by raster.scale maps raster pixels back to scene units: a 200 px wide
                // raster at scale 2 covers 100 units from raster.left.
                canvas.drawBitmap(bitmap, null, new RectF(left, top, (float) raster.width / raster.scale + left, (float) raster.height / raster.scale + top), context.workPaint);
            }

            return;
        }

        // A null layout, or the ready flag already set by an enclosing group, leads to the plain
        // child loop at the end.
        CachedLayout layout = context.ready ? null : (CachedLayout) layoutCache.getValue();
        if (layout != null) {
            if (context.layerFilter == RenderMode.TEXT) {
                return;
            }

            // halfScale rasterizes the layout at half the renderer scale, so scale 2 becomes 1.
            float rasterScale = context.scale * (layout.halfScale ? 0.5F : 1.0F);
            if (!(rasterScale <= 0.0F)) {
                List shapes = layout.shapes;
                ArrayList colors;
                // Colors are resolved, and the key rebuilt, only when the palette version or
                // raster scale has changed since the key was last built.
                if (cachedStyleId == context.paletteVersion && cachedScale == rasterScale) {
                    colors = null;
                } else {
                    colors = new ArrayList(CollectionsKt.collectionSizeOrDefault(shapes, 10));
                    for (Object item : shapes) {
                        RoundedShapeDrawable shape = ((FlatShape) item).shape;
                        GradientSpec spec = shape.shape;
                        SlotWeight slot = spec.colorSource;
                        // A shape with a color source uses one palette color; otherwise the spec's
                        // own colors are used.
                        colors.add(slot != null ? new int[]{slot.computeSlotIndex(shape.renderer.palette, 1.0F)} : spec.resolveColors());
                    }
                }

                float bottom = layout.bottom;
                float right = layout.right;
                float top = layout.top;
                float left = layout.left;
                if (colors != null) {
                    // Key encodes the layout size, raster scale and every shape's offset, scale and colors
                    StringBuilder builder = (new StringBuilder())
                            .append("g")
                            .append(right - left)
                            .append('x')
                            .append(bottom - top)
                            .append('@')
                            .append(rasterScale);
                    int index = 0;
                    for (FlatShape shape : (List<FlatShape>) shapes) {
                        builder.append('#').append(shape.posX - left).append(',').append(shape.posY - top).append(',').append(shape.scale);
                        int[] cols = (int[]) colors.get(index);
                        builder.append(shape.shape.buildCacheKey(cols));
                        index++;
                    }

                    cacheKey = builder.toString();
                    cachedStyleId = context.paletteVersion;
                    cachedScale = rasterScale;
                }

                Bitmap layoutBitmap = BitmapCache.get(cacheKey);
                if (layoutBitmap != null) {
                    context.workPaint.setAlpha(RangesKt.coerceIn((int) (255.0F * alpha), 0, 255));
                    context.boundsA.set(left, top, right, bottom);
                    canvas.drawBitmap(layoutBitmap, null, context.boundsA, context.workPaint);
                    return;
                }

                String key = cacheKey;
                LinkedHashMap entries = BitmapCache.cache;
                boolean skipped;
                synchronized (entries) {
                    // A key marked skipped or already pending is not queued again; both checks
                    // hold the cache map's lock.
                    skipped = BitmapCache.skippedKeys.contains(key);
                }

                if (!skipped) {
                    String pendingKey = cacheKey;
                    boolean pending;
                    synchronized (entries) {
                        pending = BitmapCache.pendingKeys.contains(pendingKey);
                    }

                    if (!pending) {
                        float layoutWidth = right - left;
                        // Rounded up and at least 1 px: a 120.3-unit width at scale 2 gives 241
                        // px.
                        int bitmapWidth = (int) (float) Math.ceil(layoutWidth * rasterScale);
                        if (bitmapWidth < 1) {
                            bitmapWidth = 1;
                        }

                        float layoutHeight = bottom - top;
                        int bitmapHeight = (int) (float) Math.ceil(rasterScale * layoutHeight);
                        if (bitmapHeight < 1) {
                            bitmapHeight = 1;
                        }

                        ArrayList drawables = new ArrayList(CollectionsKt.collectionSizeOrDefault(shapes, 10));
                        int index = 0;
                        for (Object item : shapes) {
                            if (index < 0) {
                                CollectionsKt.throwIndexOverflow();
                                throw null;
                            }

                            FlatShape flat = (FlatShape) item;
                            RoundedShapeDrawable target = flat.shape;
                            float x = flat.posX - left;
                            float y = flat.posY - top;
                            ArrayList shapeColors;
                            // When the memoized key was reused the colors were not kept, so they
                            // are resolved again here.
                            if (colors == null) {
                                shapeColors = new ArrayList(CollectionsKt.collectionSizeOrDefault(shapes, 10));
                                for (Object other : shapes) {
                                    RoundedShapeDrawable shape = ((FlatShape) other).shape;
                                    GradientSpec spec = shape.shape;
                                    SlotWeight slot = spec.colorSource;
                                    shapeColors.add(slot != null ? new int[]{slot.computeSlotIndex(shape.renderer.palette, 1.0F)} : spec.resolveColors());
                                }
                            } else {
                                shapeColors = colors;
                            }

                            int[] cols = (int[]) shapeColors.get(index);
                            GradientSpec spec = target.shape;
                            // Each drawer gets a copy of the shape's fill path, so later changes
                            // to the shape's path do not reach the queued drawing.
                            drawables.add(new PathShaderFunction(spec, cols, target.width, target.height, flat.scale, x, y, new Path(target.fillPath)));
                            index++;
                        }

                        // Per-axis scale is the pixel size over the layout size, slightly above
                        // rasterScale after rounding: 241 / 120.3 is about 2.0033.
                        BitmapCache.load(cacheKey, bitmapWidth, bitmapHeight, new BitmapDrawer(bitmapWidth / layoutWidth, bitmapHeight / layoutHeight, drawables, 0));
                    }
                }
            }

            // While the raster is loading, the children are drawn one by one; setting ready makes
            // nested groups skip their layout path, and finally clears it even if a child throws.
            context.ready = true;

            try {
                for (Object child : children) {
                    SceneRenderer.drawLayer(context, (Sprite) child, canvas, alpha, 0.0F, 56);
                }
            } finally {
                context.ready = false;
            }

            return;
        }

        for (Object child : children) {
            SceneRenderer.drawLayer(context, (Sprite) child, canvas, alpha, 0.0F, 56);
        }
    }

    /**
     * Must run before draw for a filtered group, since draw needs the bounds it stores; it does
     * nothing when there is no filter.
     */
    public final void prepareFilter() {
        if (filter == null) {
            return;
        }

        if (context.sequenced && !context.wholeScenePrepared) {
            throw new IllegalArgumentException("group filter requires prepared whole-scene sequencer passes".toString());
        }

        for (Object child : children) {
            checkStaticSubtree((Sprite) child);
        }

        boolean clipRoi = filter.clipRoi;
        // clip_roi needs the dirty flag set and a finite, positive width and height to use as the
        // clip window.
        if (clipRoi && (!dirty || Float.isInfinite(width) || Float.isNaN(width) || Float.isInfinite(height) || Float.isNaN(height) || !(width > 0.0F) || !(height > 0.0F))) {
            throw new IllegalArgumentException("group filter clip_roi requires a declared positive finite clip".toString());
        }

        RectF unionBounds = new RectF();
        for (Object child : children) {
            unionBounds.union(SceneRenderer.layerBounds((Sprite) child));
        }

        // Only the right and bottom edges are clipped: union (-10,-5,300,200) with a 250 x 150
        // clip becomes (-10,-5,250,150). Without overlap the union is kept as is.
        if (dirty && !clipRoi) {
            RectF intersection = new RectF(unionBounds);
            if (intersection.intersect(0.0F, 0.0F, width, height)) {
                unionBounds.set(unionBounds.left, unionBounds.top, intersection.right, intersection.bottom);
            }
        }

        if (unionBounds.isEmpty() && !clipRoi) {
            // An empty union becomes a 1 x 1 rectangle so the raster has a nonzero size.
            unionBounds.set(0.0F, 0.0F, 1.0F, 1.0F);
        }

        bounds = unionBounds;
        if (clipRoi) {
            // Result discarded; this runs the same window or raster computation draw later
            // performs, at scale 1.
            FilterRasterBounds.groupFilterWindow(unionBounds, new RectF(0.0F, 0.0F, width, height), 1.0F, filter.blurPx);
        } else {
            FilterRasterBounds.groupFilterRaster(unionBounds, 1.0F, filter.blurPx);
        }

        // Flags the shared renderer so the new bounds take effect on the next frame.
        context.invalidated = true;
    }

}
