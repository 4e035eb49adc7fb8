package app.overlay;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.View;

/**
 * Full-screen status panel for long steps ("Checking…", "Rebooting…", "Updating …"): a ring that
 * spins while the step runs (HintKind.IND), turns amber with "!" on a warning, a title and a note.
 */
public final class StatusIconView extends View {
    public final boolean dark;
    public final int accent;
    public StartupStep step = StartupStep.START;
    public HintKind hint = HintKind.IND;
    public String title = "";
    public String note = "";
    public final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public StatusIconView(Activity activity, boolean dark, int accent) {
        super(activity);
        this.dark = dark;
        this.accent = accent;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeCap(Paint.Cap.ROUND);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public final void update(StartupStep step, HintKind hint, String title, String note) {
        this.step = step;
        this.hint = hint;
        this.title = title == null ? "" : title;
        this.note = note == null ? "" : note;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f - 40 * s;
        canvas.drawColor(dark ? Color.rgb(11, 18, 32) : Color.rgb(238, 242, 248));
        float r = 44 * s;
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        ring.setStrokeWidth(6 * s);
        boolean warn = hint == HintKind.WARN;
        int color = warn ? OverlayUi.AMBER : accent;
        ring.setColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawArc(bounds, 0, 360, false, ring);
        ring.setColor(color);
        if (hint == HintKind.IND) {
            // One turn every 1.2 s while the step runs.
            float start = (SystemClock.uptimeMillis() % 1200L) * 360f / 1200f;
            canvas.drawArc(bounds, start, 100, false, ring);
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(bounds, 0, 360, false, ring);
        }
        if (warn) {
            text.setColor(color);
            text.setTextSize(48 * s);
            canvas.drawText("!", cx, cy + 17 * s, text);
        }
        text.setColor(OverlayUi.getTextColor(dark));
        text.setTextSize(30 * s);
        canvas.drawText(title, cx, cy + r + 56 * s, text);
        text.setColor(OverlayUi.getIconColor(dark));
        text.setTextSize(18 * s);
        canvas.drawText(note, cx, cy + r + 92 * s, text);
    }
}
