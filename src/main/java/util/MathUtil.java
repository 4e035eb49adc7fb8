package util;

import app.core.Provider;
import app.ranges.IntRange;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

/** Kotlin's lazy and until, as the stand-in types Provider and IntRange that their callers read. */
public final class MathUtil {
    private MathUtil() {
    }

    public static Provider lazy(Function0<?> initializer) {
        return new Provider(LazyKt.lazy(initializer));
    }

    public static IntRange until(int start, int end) {
        return new IntRange(RangesKt.until(start, end));
    }
}
