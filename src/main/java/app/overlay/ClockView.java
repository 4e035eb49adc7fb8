package app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An on-screen clock (HH:mm). While attached, PollTask mode 2 redraws it once a second.
 */
public final class ClockView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final PollTask ticker = new PollTask(2, this);

    public ClockView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(ticker);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(getHeight() * 0.7f);
        String time = new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date());
        canvas.drawText(time, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
