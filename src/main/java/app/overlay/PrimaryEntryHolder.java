package app.overlay;

import java.util.LinkedHashMap;

/**
 * A film package set: the primary language and the package of each language (primary first),
 * from the film store. The primary package is the set's manifest.
 */
public final class PrimaryEntryHolder {
    public final String primary;
    public final LinkedHashMap<String, PlaylistParser> files;

    public PrimaryEntryHolder(String primary, LinkedHashMap files) {
        this.primary = primary;
        this.files = files;
    }

    public final PlaylistParser getPrimaryValue() {
        return files.get(primary);
    }

    public final PlaylistParser manifest() {
        return getPrimaryValue();
    }
}
