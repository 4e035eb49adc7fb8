package app.overlay;

/** Server address helpers of the film player. */
public final class Endpoints {
    private Endpoints() {
    }

    /** The base URL without trailing slashes, with https:// added when no scheme is given. */
    public static String normalize(String url) {
        String base = url.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (!base.contains("://")) {
            base = "https://" + base;
        }
        return base;
    }
}
