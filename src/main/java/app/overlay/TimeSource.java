package app.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The value returned by invoke() depends on kind. Arity goes to the superclass.
 */
public final class TimeSource extends kotlin.jvm.internal.Lambda implements Function0, Function2 {
    public static final TimeSource COUNTER = new TimeSource(0, 12);
    public static final TimeSource DURATION_MAX = new TimeSource(0, 6);
    public static final TimeSource ELAPSED = new TimeSource(0, 13);
    public static final TimeSource ELAPSED_SECONDARY = new TimeSource(2, 14);
    public static final TimeSource LOADING_TEXT = new TimeSource(0, 3);
    public static final TimeSource NULL_SOURCE = new TimeSource(0, 1);
    public static final TimeSource UNSET_A = new TimeSource(0, 4);
    public static final TimeSource UNSET_B = new TimeSource(0, 5);
    public static final TimeSource UNSET_C = new TimeSource(0, 11);
    public static final TimeSource WALL_TIME = new TimeSource(0, 0);
    public static final TimeSource WALL_TIME_ALT = new TimeSource(0, 2);
    public static final TimeSource WALL_TIME_C = new TimeSource(0, 7);
    public static final TimeSource WALL_TIME_D = new TimeSource(0, 8);
    public static final TimeSource WALL_TIME_E = new TimeSource(0, 9);
    public static final TimeSource WALL_TIME_F = new TimeSource(0, 10);

    public final int kind;

    public TimeSource(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    // Posts the runnable to the main thread after the given delay.
    @Override
    public Object invoke(Object runnable, Object timeoutMs) {
        Runnable r = (Runnable) runnable;
        long timeoutMs2 = ((Number) timeoutMs).longValue();
        Intrinsics.checkNotNullParameter(r, "r");
        new Handler(Looper.getMainLooper()).postDelayed(r, timeoutMs2);
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke() {
        // Kinds 0, 2 and 7–10 give wall-clock milliseconds. Kinds 4, 5 and 11 give Unit.INSTANCE. Kinds 13
        // and 14 fall to the default, elapsedRealtime, which does not jump when the wall clock is
        // changed.
        switch (this.kind) {
            case 0:
                return Long.valueOf(System.currentTimeMillis());
            case 1:
                return null;
            case 2:
                return Long.valueOf(System.currentTimeMillis());
            case 3:
                return PlayerConfig.getAppearanceString("loading");
            case 4:
                return Unit.INSTANCE;
            case 5:
                return Unit.INSTANCE;
            case 6:
                CacheStats sink = AppHooks.sink;
                try {
                    // A null array, an array shorter than two, or any throw yields Long.MAX_VALUE.
                    long[] values = (long[]) AppHooks.callback.invoke();
                    if (values != null) {
                        return Long.valueOf(values[1]);
                    }
                    return Long.MAX_VALUE;
                } catch (Throwable th) {
                    return Long.MAX_VALUE;
                }
            case 7:
                return Long.valueOf(System.currentTimeMillis());
            case 8:
                return Long.valueOf(System.currentTimeMillis());
            case 9:
                return Long.valueOf(System.currentTimeMillis());
            case 10:
                return Long.valueOf(System.currentTimeMillis());
            case 11:
                return Unit.INSTANCE;
            case 12:
                // Each call takes the next id from one shared counter.
                return Long.valueOf(FilterRasterBounds.nextId.incrementAndGet());
            default:
                return Long.valueOf(SystemClock.elapsedRealtime());
        }
    }
}
