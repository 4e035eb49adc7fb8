/*
 * Immutable menu entry with label, icon, note and selected/enabled flags; the primary constructor
 * rejects null strings.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

public final class MenuItem2 {

    public final String icon;
    public final String label;
    public final String note;
    public final boolean enabled;
    public final boolean selected;

public MenuItem2(String label, String icon, String note, boolean selected, boolean enabled) {
        super();
         Intrinsics.checkNotNullParameter(label, "label");
         Intrinsics.checkNotNullParameter(icon, "icon");
         Intrinsics.checkNotNullParameter(note, "note");
         this.label = label;
         this.icon = icon;
         this.note = note;
         this.selected = selected;
         this.enabled = enabled;
}

   // Bit 2 of defaults replaces the icon with an empty one.
   public MenuItem2(String label, int defaults, String icon) {
      // The short form fixes note to "" and both flags to false, so such items are always
      // unselected and disabled.
      this(label, (defaults & 2) != 0 ? "" : icon, "", false, false);
   }
}
