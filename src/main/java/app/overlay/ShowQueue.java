package app.overlay;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Objects;

/**
 * The window.php session the overlay currently holds: id, sequence, media, and the lease and hard
 * deadlines on the elapsedRealtime clock. A session that runs past either deadline is expired and
 * its id is refused from then on.
 */
public final class ShowQueue {
    public String sessionId;
    public int sequence;
    public Integer mediaId;
    public long leaseUntil;
    public long hardUntil;
    public final HashSet expiredIds = new HashSet();

    /** True while a session is held and its hard deadline has not passed. */
    public boolean isActive() {
        return this.sessionId != null && SystemClock.elapsedRealtime() < this.hardUntil;
    }

    /** True while the session is active and its lease is still running. */
    public boolean isOpen() {
        return isActive() && SystemClock.elapsedRealtime() < this.leaseUntil;
    }

    /** Expires a held session whose lease or hard deadline has passed. Returns whether one is open. */
    public boolean validate() {
        if (this.sessionId != null && !isOpen()) {
            this.expiredIds.add(this.sessionId);
            reset();
        }
        return isOpen();
    }

    /** Whether the open session is this id, sequence and media. */
    public boolean matches(String id, int sequence, Integer mediaId) {
        return isOpen() && Objects.equals(this.sessionId, id) && this.sequence == sequence && Objects.equals(this.mediaId, mediaId);
    }

    /** Drops the held session. */
    public void reset() {
        this.sessionId = null;
        this.sequence = 0;
        this.mediaId = null;
        this.leaseUntil = 0L;
        this.hardUntil = 0L;
    }

    /** Drops the held session and forgets the expired ids. */
    public void clear() {
        reset();
        this.expiredIds.clear();
    }
}
