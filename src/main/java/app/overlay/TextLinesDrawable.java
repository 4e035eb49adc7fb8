package app.overlay;

import android.graphics.Canvas;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * ArcPicker callback that draws a choice's wrapped label lines centred at (x, y), turned by
 * rotation degrees, at the label size fitted by the picker.
 */
public final class TextLinesDrawable extends Lambda implements Function2 {
    public final Canvas canvas;
    public final float rotation;
    public final Ref.FloatRef size;
    public final ArcPicker owner;
    public final Ref.ObjectRef lines;

    public TextLinesDrawable(Canvas canvas, float rotation, Ref.FloatRef size, ArcPicker owner, Ref.ObjectRef lines) {
        super(2);
        this.canvas = canvas;
        this.rotation = rotation;
        this.size = size;
        this.owner = owner;
        this.lines = lines;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        float x = ((Number) first).floatValue();
        float y = ((Number) second).floatValue();
        List<?> text = (List<?>) lines.element;
        owner.textPaint.setTextSize(size.element * owner.density);
        float lineHeight = owner.textPaint.getTextSize() * 1.15f;
        // The block of lines is centred on the point; the baseline sits a third of a line lower.
        float top = y - lineHeight * (text.size() - 1) / 2f + owner.textPaint.getTextSize() / 3f;
        canvas.save();
        canvas.rotate(rotation, x, y);
        for (int i = 0; i < text.size(); i++) {
            canvas.drawText(String.valueOf(text.get(i)), x, top + i * lineHeight, owner.textPaint);
        }
        canvas.restore();
        return Unit.INSTANCE;
    }
}
