/*
 * Holds an immutable label, an integer value and a name; label and name are null-checked on
 * construction.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

public final class TitledLabel {

    public final int value;

    public final String label;

    public final String name;

    public TitledLabel(String label, int value, String name) {
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(name, "name");
        this.value = value;
        this.label = label;
        this.name = name;
    }
}
