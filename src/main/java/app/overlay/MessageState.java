package app.overlay;

/**
 * A state carrying a single tag string. The constructor does not check it for null.
 */
public final class MessageState extends PlayerUtil {
    public final String tag;

    public MessageState(String str) {
        this.tag = str;
    }
}
