/*
 * Turns a square boolean grid into one Path of filled squares, built once in the constructor and
 * scaled to fit the sprite's size with padding cells of margin on every side. draw then fills the
 * whole area with the background color and fills the path with the path color, both picked from
 * the renderer's palette for the current elapsed time.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class CellGridDrawable extends Sprite {
    public final JsonParser grid;
    public final SlotWeight pathColor;
    public final SlotWeight backgroundColor;
    public final Path cellPath;
    public final int padding;
    public final SceneRenderer renderer;

    public CellGridDrawable(SceneRenderer renderer, JsonParser jsonParser, SlotWeight slotWeight, SlotWeight slotWeight2, int padding, float width, float height) {
        this.renderer = renderer;
        this.grid = jsonParser;
        this.pathColor = slotWeight;
        this.backgroundColor = slotWeight2;
        this.padding = padding;
        this.cellPath = new Path();
        this.width = width;
        this.height = height;
        if (jsonParser != null) {
            int size = jsonParser.pos;
            float min = Math.min(width, height);
            int i = (padding * 2) + size;
            // The grid plus padding on both sides is fitted into the shorter side and centred on
            // the longer one; for a 300 by 200 sprite with pos 21 and padding 4, i is 29, scale is
            // about 6.9, offsetX is 50 and offsetY is 0.
            float scale = min / i;
            float offsetX = (this.width - (i * scale)) / 2.0f;
            float offsetY = (this.height - (i * scale)) / 2.0f;
            for (int y = 0; y < size; y++) {
                int size2 = this.grid.pos;
                for (int x = 0; x < size2; x++) {
                    JsonParser jsonParser2 = this.grid;
                    int size3 = jsonParser2.pos;
                    // Only cells inside the grid that are set get a rectangle
                    if (x >= 0 && x < size3 && y >= 0 && y < size3 && ((boolean[][]) jsonParser2.source)[y][x]) {
                        // renderer.boundsB is borrowed as a scratch rectangle; addRect reads its
                        // current bounds, so it is refilled for each cell.
                        RectF boundsB = renderer.boundsB;
                        int i2 = this.padding;
                        boundsB.set(offsetX + ((x + i2) * scale), offsetY + ((y + i2) * scale), offsetX + ((((i2 + x) + 1) * scale)), offsetY + ((((i2 + y) + 1) * scale)));
                        this.cellPath.addRect(renderer.boundsB, Path.Direction.CW);
                    }
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas, float elapsed, float elapsedFraction) {
        if (this.grid == null) {
            return;
        }
        // fillPaint belongs to the renderer and is shared, so it is reset before this sprite sets
        // its own style and colors.
        renderer.fillPaint.reset();
        Paint fillPaint = renderer.fillPaint;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(this.backgroundColor.computeSlotIndex(renderer.palette, elapsed));
        canvas.drawRect(0.0f, 0.0f, this.width, this.height, fillPaint);
        fillPaint.setColor(this.pathColor.computeSlotIndex(renderer.palette, elapsed));
        canvas.drawPath(this.cellPath, fillPaint);
    }
}
