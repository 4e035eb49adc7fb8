package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a node with a label and its start and end index.
 */
public final class TreeEntry {
    public final String label;
    public final JsonValue node;
    public final int startIndex;
    public final int endIndex;

    public TreeEntry(String label, JsonValue node, int startIndex, int endIndex) {
        Intrinsics.checkNotNullParameter(node, "node");
        this.label = label;
        this.node = node;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
