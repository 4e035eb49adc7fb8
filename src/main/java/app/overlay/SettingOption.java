/*
 * Immutable setting entry with a group, a position index, a label and primary and secondary value
 * strings, none of which may be null.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

public final class SettingOption {
    public final String group;
    public final int index;
    public final String label;
    public final String value;
    public final String secondaryValue;

    public SettingOption(int index, String group, String label, String value, String value2) {
        Intrinsics.checkNotNullParameter(group, "group");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(value2, "value2");
        this.group = group;
        this.index = index;
        this.label = label;
        this.value = value;
        this.secondaryValue = value2;
    }

    /**
     * This constructor takes group before index, unlike the primary constructor, and sets
     * secondaryValue to an empty string.
     */
    public SettingOption(String group, int idx, String label, String value) {
        this(idx, group, label, value, "");
    }
}
