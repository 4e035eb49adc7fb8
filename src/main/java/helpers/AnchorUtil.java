package helpers;

/** String concatenation: prefixed(prefix, n) is prefix + n. */
public final class AnchorUtil {
    private AnchorUtil() {
    }

    public static String prefixed(String prefix, int n) {
        return prefix + n;
    }
}
