package g;

/** An app.functions.Analytics written as decode(x, y). */
public interface Analytics extends app.functions.Analytics {
    Object decode(Object first, Object second);

    @Override
    default Object invoke(Object first, Object second) {
        return decode(first, second);
    }
}
