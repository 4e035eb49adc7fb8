/*
 * Holds one immutable playback state reading with value equality over all six fields. isActive
 * reduces it to a single yes/no for whether playback is actually moving.
 */
package app.overlay;

import java.util.Objects;

public final class PlaybackSnapshot {
    public final int state;
    public final long actions;
    public final long positionMs;
    /**
     * Nullable; isActive treats a missing speed as 0.
     */
    public final Float speed;
    public final Long updateMs;
    public final boolean valid;

    public PlaybackSnapshot(int state, long actions, long positionMs, Float speed, Long updateMs, boolean valid) {
        super();
        this.state = state;
        this.actions = actions;
        this.positionMs = positionMs;
        this.speed = speed;
        this.updateMs = updateMs;
        this.valid = valid;
    }

    /**
     * True only for a valid snapshot in state 3 with speed above 0 and position above 0 ms: speed
     * 1.0 at position 0 is not active, and neither is state 3 with a null speed.
     */
    public final boolean isActive() {
        if (this.valid && this.state == 3) {
            Float speed = this.speed;
            if ((speed != null ? speed.floatValue() : (float)0) > (float)0) {
            } else {
                return false;
            }

            if (this.positionMs > 0L) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof PlaybackSnapshot)) {
            return false;
        } else {
            PlaybackSnapshot snapshot = (PlaybackSnapshot)other;
            if (this.state != snapshot.state) {
                return false;
            } else if (this.actions != snapshot.actions) {
                return false;
            } else if (this.positionMs != snapshot.positionMs) {
                return false;
            } else if (!Objects.equals(this.speed, snapshot.speed)) {
                return false;
            } else if (!Objects.equals(this.updateMs, snapshot.updateMs)) {
                return false;
            } else {
                return this.valid == snapshot.valid;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Combines the same six fields equals compares, with nulls hashing to 0, so equal
        // snapshots always hash alike.
        int result = Integer.hashCode(this.state);
        result = result * 31 + Long.hashCode(this.actions);
        result = result * 31 + Long.hashCode(this.positionMs);
        Float speed = this.speed;
        result = result * 31 + (speed != null ? speed.hashCode() : 0);
        Long updateMs = this.updateMs;
        result = result * 31 + (updateMs != null ? updateMs.hashCode() : 0);
        result = result * 31 + Boolean.hashCode(this.valid);
        return result;
    }

    @Override
    public final String toString() {
        return "NativeYoutubePlaybackSnapshot(state=" + this.state + ", actions=" + this.actions + ", positionMs=" + this.positionMs + ", speed=" + this.speed + ", updateMs=" + this.updateMs + ", valid=" + this.valid + ")";
    }
}
