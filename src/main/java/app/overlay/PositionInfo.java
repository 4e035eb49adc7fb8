package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a node with a version and its start and end times.
 */
public final class PositionInfo {
    public final long endTime;
    public final JsonValue node;
    public final long startTime;
    public final String version;

    public PositionInfo(String version, JsonValue node, long startTime, long endTime) {
        Intrinsics.checkNotNullParameter(version, "v");
        this.version = version;
        this.node = node;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
