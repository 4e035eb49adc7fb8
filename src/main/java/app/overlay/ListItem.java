/*
 * Immutable record of one list entry: id, name, orientation and size, split and part count,
 * warning settings, and group, label and tone strings. equals and hashCode compare all twelve
 * fields, so two items with the same values match in sets and maps. toString prints them in
 * declaration order under the label "Item".
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

public final class ListItem {
   public final int id;
   public final String name;
   /**
    * Paired with width and height; nothing here checks that they agree.
    */
   public final boolean portrait;
   public final int width;
   public final int height;
   public final boolean split;
   /**
    * Stored as given, even when split is false.
    */
   public final int parts;
   public final int warnTimes;
   public final boolean warnStanding;
   public final String group;
   public final String label;
   public final String tone;

   public ListItem(int id, String name, boolean portrait, int width, int height, boolean split, int parts, int warnTimes, boolean warnStanding, String group, String label, String tone) {
      this.id = id;
      this.name = name;
      this.portrait = portrait;
      this.width = width;
      this.height = height;
      this.split = split;
      this.parts = parts;
      this.warnTimes = warnTimes;
      this.warnStanding = warnStanding;
      this.group = group;
      this.label = label;
      this.tone = tone;
   }

   @Override
   public final boolean equals(Object other) {
      // The same instance matches at once without any field checks.
      if (this == other) {
         return true;
      } else if (!(other instanceof ListItem)) {
         return false;
      } else {
         ListItem item = (ListItem)other;
         if (this.id != item.id) {
            return false;
         } else if (!Intrinsics.areEqual(this.name, item.name)) {
            return false;
         } else if (this.portrait != item.portrait) {
            return false;
         } else if (this.width != item.width) {
            return false;
         } else if (this.height != item.height) {
            return false;
         } else if (this.split != item.split) {
            return false;
         } else if (this.parts != item.parts) {
            return false;
         } else if (this.warnTimes != item.warnTimes) {
            return false;
         } else if (this.warnStanding != item.warnStanding) {
            return false;
         } else if (!Intrinsics.areEqual(this.group, item.group)) {
            return false;
         } else if (!Intrinsics.areEqual(this.label, item.label)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.tone, item.tone);
         }
      }
   }

   @Override
   public final int hashCode() {
      // Each field's hash is folded in with a multiplier of 31 in declaration order, so a change
      // to any field changes the result in almost every case. The four string fields must be
      // non-null here because hashCode is called on each of them directly, while equals accepts
      // nulls; int overflow simply wraps around.
      return ((((((((((java.lang.Integer.hashCode(this.id) * 31 + this.name.hashCode()) * 31 + java.lang.Boolean.hashCode(this.portrait)) * 31 + java.lang.Integer.hashCode(this.width)) * 31 + java.lang.Integer.hashCode(this.height)) * 31 + java.lang.Boolean.hashCode(this.split)) * 31 + java.lang.Integer.hashCode(this.parts)) * 31 + java.lang.Integer.hashCode(this.warnTimes)) * 31 + java.lang.Boolean.hashCode(this.warnStanding)) * 31 + this.group.hashCode()) * 31 + this.label.hashCode()) * 31 + this.tone.hashCode();
   }

   @Override
   public final String toString() {
      // Width and height appear as "w" and "h", and the prefix is "Item", not the class name.
      return "Item(id=" + this.id + ", name=" + this.name + ", portrait=" + this.portrait + ", w=" + this.width + ", h=" + this.height + ", split=" + this.split + ", parts=" + this.parts + ", warnTimes=" + this.warnTimes + ", warnStanding=" + this.warnStanding + ", group=" + this.group + ", label=" + this.label + ", tone=" + this.tone + ")";
   }
}
