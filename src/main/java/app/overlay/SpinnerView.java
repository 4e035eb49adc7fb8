/*
 * Draws a ring with a small dot on it, plus an optional translucent glow disc behind. A repeating
 * linear animator runs 0 to 360 over 3.6 seconds while the view is attached. setPulsing starts or
 * stops a second animator that runs 0 to 1 and back every 520 ms. Both animators report to
 * FloatUpdateListener, onDraw reads the angle and glow fields, and detaching cancels both
 * animators.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import kotlin.jvm.internal.Intrinsics;

public final class SpinnerView extends View {
    public float angle;
    public float glow;
    public ValueAnimator pulseAnimator;
    public final float strokeWidth;
    public final float radius;
    public final Paint ringPaint;
    public final Paint dotPaint;
    public final Paint glowPaint;
    public final ValueAnimator spinAnimator;

    public SpinnerView(float strokeWidth, float radius, int color, Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        this.strokeWidth = strokeWidth;
        this.radius = radius;
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(strokeWidth);
        ring.setColor(color);
        this.ringPaint = ring;
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setStyle(Paint.Style.FILL);
        dot.setColor(color);
        this.dotPaint = dot;
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setStyle(Paint.Style.FILL);
        // The glow uses the ring color at alpha 46 of 255, about 18 percent opacity.
        glow.setColor(Color.argb(46, Color.red(color), Color.green(color), Color.blue(color)));
        this.glowPaint = glow;
        ValueAnimator spin = ValueAnimator.ofFloat(0.0f, 360.0f);
        spin.setDuration(3600L);
        spin.setRepeatCount(-1);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(new FloatUpdateListener(this, 0));
        this.spinAnimator = spin;
    }

    public final void setPulsing(boolean on) {
        ValueAnimator valueAnimator = this.pulseAnimator;
        if (valueAnimator != null) {
            // Any previous pulse is cancelled first so two pulse animators never run at once;
            // calling again with true restarts the pulse.
            valueAnimator.cancel();
        }
        ValueAnimator pulse = null;
        if (on) {
            pulse = ValueAnimator.ofFloat(0.0f, 1.0f);
            pulse.setDuration(520L);
            // Mode 2 is ValueAnimator.REVERSE, so the value runs up and back down instead of
            // jumping back to 0.
            pulse.setRepeatMode(2);
            pulse.setRepeatCount(-1);
            pulse.addUpdateListener(new FloatUpdateListener(this, 1));
            pulse.start();
        } else {
            // Cancelling leaves glow at its last value, so it is zeroed and redrawn to hide the
            // disc.
            this.glow = 0.0f;
            invalidate();
        }
        this.pulseAnimator = pulse;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ValueAnimator valueAnimator = this.spinAnimator;
        if (!valueAnimator.isStarted()) {
            valueAnimator.start();
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        this.spinAnimator.cancel();
        ValueAnimator valueAnimator = this.pulseAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas c) {
        Intrinsics.checkNotNullParameter(c, "c");
        // The ring radius leaves room for the dot and the stroke inside the view: a 100 by 80 view
        // with radius 6 and stroke 4 gives r 30 around the centre (50, 40), and full glow a disc
        // of 30 + 4 + 9.6 = 43.6.
        float r = (Math.min(getWidth(), getHeight()) / 2.0f) - this.radius - this.strokeWidth;
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        if (this.glow > 0.0f) {
            float gr = r + this.strokeWidth + (this.radius * this.glow * 1.6f);
            c.drawCircle(cx, cy, gr, this.glowPaint);
        }
        c.drawCircle(cx, cy, r, this.ringPaint);
        // Subtracting 90 degrees puts angle 0 at the top, since screen y grows downward; at angle
        // 0 the example dot sits at (50, 10).
        double ang = Math.toRadians(this.angle - 90);
        float dx = cx + ((float) (Math.cos(ang) * r));
        float dy = cy + ((float) (Math.sin(ang) * r));
        c.drawCircle(dx, dy, this.radius, this.dotPaint);
    }
}
