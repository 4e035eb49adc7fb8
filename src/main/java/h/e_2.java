package h;

/** kotlin.jvm.internal.Ref.IntRef with its value in a. */
public final class e_2 {
    public int a;
}
