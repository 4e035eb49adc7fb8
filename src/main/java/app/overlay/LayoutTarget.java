package app.overlay;

/**
 * Plain holder for a layout target's type, position and JSON value. No checks are made.
 */
public final class LayoutTarget {
    public final String type;
    public final String position;
    public final JsonValue target;

    public LayoutTarget(String type, String position, JsonValue target) {
        this.type = type;
        this.position = position;
        this.target = target;
    }
}
