package app.overlay;

/**
 * Freeze check of the full-HD picture (MainActivity.adHelper), fed by the periodic 160x90 copy.
 * cacheDir is the elapsedRealtime at which the current picture hash was first seen. A picture that
 * stays the same for the threshold while the page reports scene changes or motion is frozen; so is
 * a copy that keeps failing for the threshold.
 */
public final class FrameChecker {
    public Long cacheDir;
    public Long lastHash;
    public long failingSince;

    /**
     * elapsed is SystemClock.elapsedRealtime(), hash null when the copy failed, moving whether the
     * page reported progress since the baseline. Returns the fault reason, or null.
     */
    public String checkFrame(long elapsed, Long hash, boolean moving, long thresholdMs) {
        if (hash == null) {
            if (this.failingSince == 0L) {
                this.failingSince = elapsed;
            } else if (elapsed - this.failingSince >= thresholdMs) {
                this.failingSince = elapsed;
                return "fullhd_copy_failed";
            }
            return null;
        }
        this.failingSince = 0L;
        if (!hash.equals(this.lastHash) || this.cacheDir == null) {
            this.lastHash = hash;
            this.cacheDir = elapsed;
            return null;
        }
        if (moving && elapsed - this.cacheDir >= thresholdMs) {
            // A new baseline, so the next report needs another full threshold.
            this.cacheDir = elapsed;
            return "fullhd_picture_frozen";
        }
        return null;
    }
}
