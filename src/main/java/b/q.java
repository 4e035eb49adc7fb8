package b;

/** String concatenation: a(prefix, n) is prefix + n. */
public final class q {
    private q() {
    }

    public static String a(String prefix, int n) {
        return prefix + n;
    }
}
