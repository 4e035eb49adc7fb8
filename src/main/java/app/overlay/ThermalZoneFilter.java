/*
 * Accepts only entries whose file name starts with "thermal_zone", rejecting all others in a
 * listing.
 */
package app.overlay;

import java.io.File;
import java.io.FileFilter;

public final class ThermalZoneFilter implements FileFilter {
    @Override // java.io.FileFilter
    public final boolean accept(File entry) {
        String name = entry.getName();
        return name.startsWith("thermal_zone");
    }
}
