/*
 * Single shared PlayerUtil subclass instance exposed as INSTANCE; it adds no members.
 */
package app.overlay;

public final class DefaultSettings extends PlayerUtil {
    public static final DefaultSettings INSTANCE = new DefaultSettings();
}
