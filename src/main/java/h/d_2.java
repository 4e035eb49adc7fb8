package h;

/** kotlin.jvm.internal.Ref.FloatRef with its value in a. */
public final class d_2 {
    public float a;
}
