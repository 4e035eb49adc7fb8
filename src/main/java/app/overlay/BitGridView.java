/*
 * Renders a square grid from strings of '0' and '1' characters, one string per row, on a card of
 * fixed 260-unit size multiplied by the constructor's scale. setRows only replaces the list and
 * does not invalidate, so callers must request a redraw after changing rows.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

// Draws rows of '0'/'1' characters as dark cells on a white rounded card.
public final class BitGridView extends View {
	public final float size;
	public final Paint paint;
	public List rows;
	public final float scale;

	public BitGridView(Context context, float scale) {
		super(context);
		Intrinsics.checkNotNullParameter(context, "ctx");
		this.scale = scale;
		this.size = 260.0F;
		this.rows = CollectionsKt.emptyList();
		Paint gridPaint = new Paint();
		// With anti-aliasing off, neighbouring cells meet without blended edges.
		gridPaint.setAntiAlias(false);
		this.paint = gridPaint;
	}

	public final List<String> getRows() {
		return this.rows;
	}

	@Override
	public final void onDraw(Canvas canvas) {
		Intrinsics.checkNotNullParameter(canvas, "c");
		Paint paint = this.paint;
		// -1 is opaque white as an ARGB int.
		paint.setColor(-1);

		RectF card = new RectF(0.0F, 0.0F, (float) this.getWidth(), (float) this.getHeight());
		float scale = this.scale;
		canvas.drawRoundRect(card, 16.0F * scale, 16.0F * scale, paint);
		int count = this.rows.size();
		if (count == 0)
			return;
		// The cell size comes from the row count alone, with a margin of 14 times scale on each
		// side. Example: width 260 at scale 1 with 21 rows gives (260-28)/21 ≈ 11.05, truncated to
		// 11, and offset (260-231)/2 = 14.5; the same offset is used for both x and y.
		float available = ((float) this.getWidth() - 2 * (scale * 14.0F)) / (float) count;
		// Truncating to int and coercing to at least 1 keeps cells whole and non-zero even when
		// the view is narrower than its margins.
		float cell = RangesKt.coerceAtLeast((int) available, 1.0F);
		float offset = ((float) this.getWidth() - cell * (float) count) / 2.0F;
		paint.setColor(Color.rgb(11, 18, 32));
		for (int row = 0; row < count; ++row) {
			String dataRow = (String) this.rows.get(row);
			int length = dataRow.length();
			for (int col = 0; col < length; ++col) {
				if (dataRow.charAt(col) == '1') {
					canvas.drawRect((float) (col) * cell + offset, (float) (row) * cell + offset,
							(float) (col + 1) * cell + offset, (float) (row + 1) * cell + offset, paint);
				}
			}
		}
	}

	@Override
	public final void onMeasure(int widthSpec, int heightSpec) {
		// Ignores the measure specs and always requests size times scale in both dimensions, e.g.
		// 260 × 2 = 520 px at scale 2.
		this.setMeasuredDimension((int) (this.size * this.scale), (int) (this.size * this.scale));
	}

	public final void setRows(List<String> rows) {
		Intrinsics.checkNotNullParameter(rows, "<set-?>");
		this.rows = rows;
	}
}
