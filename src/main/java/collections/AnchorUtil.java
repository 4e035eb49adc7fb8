package collections;

/** String concatenation: concat(prefix, n) is prefix + n. */
public final class AnchorUtil {
    private AnchorUtil() {
    }

    public static String concat(String prefix, int n) {
        return prefix + n;
    }
}
