package app.overlay;

import java.util.Collections;
import java.util.Set;

/**
 * Base URLs (no trailing '/') for which the film shows the window overlay: the player server of
 * player-config.json.
 */
public final class CatalogHosts {
    public static final Set<String> allowed = Collections.singleton(PlayerConfig.getServer(""));
}
