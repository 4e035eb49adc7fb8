/*
 * A PlayerUtil subclass that holds a reference to another PlayerUtil.
 */
package app.overlay;

public final class SettingsWrapper extends PlayerUtil {
    public final PlayerUtil parent;

    public SettingsWrapper(PlayerUtil playerUtil) {
        this.parent = playerUtil;
    }
}
