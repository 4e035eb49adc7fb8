package h;

/** kotlin.jvm.internal.Ref.ObjectRef with its value in value. */
public final class NewestHolder {
    public Object value;
}
