package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * from2 holds the string passed as "from", while from holds the float start value.
 */
public final class AnimationStep2 {
    public final float delay;
    public final float delta;
    public final Float endAt;
    public final String ease;
    public final float from;
    public final float duration;
    public final String from2;
    public final float pivot;
    public final boolean repeat;
    public final Float startAt;
    public final float to;
    public final String type;

    public AnimationStep2(String str, String str2, float f, float f2, float f3, float f4, String str3, boolean z, Float f5, float f6, float f7, Float f8) {
        Intrinsics.checkNotNullParameter(str, "type");
        Intrinsics.checkNotNullParameter(str2, "from");
        Intrinsics.checkNotNullParameter(str3, "ease");
        this.type = str;
        this.from2 = str2;
        this.from = f;
        this.to = f2;
        this.pivot = f3;
        this.delta = f4;
        this.ease = str3;
        this.repeat = z;
        this.startAt = f5;
        this.duration = f6;
        this.delay = f7;
        this.endAt = f8;
    }

    /**
     * Short form: delta 0, duration 120, delay 0, and startAt and endAt null.
     */
    public AnimationStep2(String str, String str2, float f, float f2, float f3, String str3, boolean z) {
        this(str, str2, f, f2, f3, 0.0f, str3, z, null, 120.0f, 0.0f, null);
    }
}
