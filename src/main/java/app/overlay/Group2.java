/*
 * Holds a nullable key and a required name as a value type. Equality compares both fields, and the
 * hash is the key's hash times 31 plus the name's hash, with a null key counting as 0, so equal
 * groups hash alike.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

public final class Group2 {
    public final String key;
    public final String name;

    public Group2(String key, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.key = key;
        this.name = name;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Group2)) {
            return false;
        }
        Group2 group2 = (Group2) other;
        if (!Intrinsics.areEqual(this.key, group2.key)) {
            return false;
        }
        return Intrinsics.areEqual(this.name, group2.name);
    }

    public final int hashCode() {
        return this.name.hashCode() + ((this.key == null ? 0 : this.key.hashCode()) * 31);
    }

    public final String toString() {
        return "Group(key=" + this.key + ", name=" + this.name + ")";
    }
}
