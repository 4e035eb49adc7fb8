package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable text with a highlight flag and a color, fixed at construction.
 */
public final class LabeledText {
    public final int color;
    public final boolean highlighted;
    public final String text;

    public LabeledText(String str, boolean z, int i) {
        Intrinsics.checkNotNullParameter(str, "text");
        this.text = str;
        this.highlighted = z;
        this.color = i;
    }
}
