package app.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import java.io.File;

import no.noviera.player.MainActivity;

/**
 * MainActivity's title banner (the bar): the bar logo and the current item's title under a header strip, and while the
 * screen turns an arrow that rotates by turnAngle over 1.8 s from turnStartedAt.
 */
public final class BannerView extends View {
    public int turnAngle;
    public long turnStartedAt;
    public Layout titleLayout;
    public String title = "";
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The bar logo's file in filesDir, which BackgroundTask 1 writes; MainActivity.barBitmap holds it decoded. */
    public static final String LOGO_FILE = "bar_logo.png";

    /** Sizes the banner's owner needs to place views below it. */
    public static final class Snapshot {
        public final float density;
        public final int headerHeight;

        public Snapshot(float density, int headerHeight) {
            this.density = density;
            this.headerHeight = headerHeight;
        }
    }

    public BannerView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(22f * getResources().getDisplayMetrics().density);
        arrowPaint.setColor(Color.WHITE);
        arrowPaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        arrowPaint.setStyle(Paint.Style.STROKE);
    }

    public void setTitle(String title) {
        this.title = title;
        this.titleLayout = null;
        invalidate();
    }

    public Snapshot snapshot() {
        float density = getResources().getDisplayMetrics().density;
        return new Snapshot(density, (int) (8f * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Snapshot s = snapshot();
        int width = Math.max(1, getWidth());
        MainActivity activity = (MainActivity) getContext();
        if (activity.barBitmap == null) {
            activity.barBitmap = BitmapFactory.decodeFile(new File(activity.getFilesDir(), LOGO_FILE).getPath());
        }
        float logoWidth = 0f;
        if (activity.barBitmap != null) {
            float logoHeight = 40f * s.density;
            logoWidth = activity.barBitmap.getWidth() * logoHeight / activity.barBitmap.getHeight();
            canvas.drawBitmap(activity.barBitmap, null, new RectF(0f, s.headerHeight, logoWidth, s.headerHeight + logoHeight), null);
            logoWidth += 16f * s.density;
        }
        // the title takes the width beside the logo, which may arrive after the first draw
        int titleWidth = Math.max(1, width - (int) logoWidth);
        if (titleLayout == null || titleLayout.getWidth() != titleWidth) {
            titleLayout = StaticLayout.Builder.obtain(title, 0, title.length(), textPaint, titleWidth).build();
        }
        canvas.save();
        canvas.translate(logoWidth, s.headerHeight);
        titleLayout.draw(canvas);
        canvas.restore();
        if (turnAngle != 0) {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - turnStartedAt) / 1800f);
            float cx = width / 2f;
            float cy = s.headerHeight + titleLayout.getHeight() + 40f * s.density;
            float r = 24f * s.density;
            canvas.save();
            canvas.rotate(turnAngle * t, cx, cy);
            canvas.drawLine(cx, cy - r, cx, cy + r, arrowPaint);
            canvas.drawLine(cx, cy - r, cx - r / 2f, cy - r / 2f, arrowPaint);
            canvas.drawLine(cx, cy - r, cx + r / 2f, cy - r / 2f, arrowPaint);
            canvas.restore();
            if (t < 1f) {
                postInvalidateOnAnimation();
            }
        }
    }
}
