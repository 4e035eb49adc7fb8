/*
 * Draws a round badge in three layers: a faint green halo, a solid green disc, and an icon for the
 * current kind string drawn by OverlayUi.drawIcon in white. All sizes scale with the shorter side
 * of the view. setKind only stores the string, and the view uses it the next time it draws.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

public final class KindBadgeView extends View {
    public String kind;
    /**
     * Paint, path and bounds are created once and reused by every onDraw call and passed to
     * drawIcon, so drawing allocates no new objects per frame.
     */
    public final Paint paint;
    public final Path path;
    public final RectF bounds;

    public KindBadgeView(Context context, String str) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(str, "kind");
        this.kind = str;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.path = new Path();
        this.bounds = new RectF();
    }

    public final void setKind(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.kind = str;
    }

    public final String getKind() {
        return this.kind;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        float width = ((float) getWidth()) / 2.0f;
        float height = ((float) getHeight()) / 2.0f;
        // Radii come from a 62-unit box fitted to the shorter side: in a 124 by 200 view the unit
        // is 2, giving a halo radius of 62, a disc radius of 52 and an icon size of 56.
        float min = ((float) Math.min(getWidth(), getHeight())) / 62.0f;
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        // Alpha 56 out of 255 keeps the halo faint so the solid disc drawn next stands out.
        paint.setColor(Color.argb(56, 34, 197, 94));
        canvas.drawCircle(width, height, min * 31.0f, paint);
        paint.setColor(OverlayUi.PRIMARY_GREEN);
        canvas.drawCircle(width, height, 26.0f * min, paint);
        OverlayUi.drawIcon(canvas, this.kind, width, height, 28.0f * min, -1, paint, this.path, this.bounds);
    }
}
