package app.overlay;

import java.util.Objects;

/**
 * Placement of a live element. x, y, rx, ry and both fades are optional and may be null.
 */
public final class LivePlace {
    public final String position;
    public final boolean compact;
    public final Float x;
    public final Float y;
    public final Float rx;
    public final Float ry;
    public final String fade;
    public final String rfade;

    /**
     * Places by position name only, with no offsets or fades.
     */
    public LivePlace(String position, boolean compact) {
        this(position, compact, null, null, null, null, null, null);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LivePlace)) {
            return false;
        }
        LivePlace livePlace = (LivePlace) obj;
        // All eight fields take part, with nulls equal to nulls. hashCode below uses the same
        // fields.
        return Objects.equals(this.position, livePlace.position) && this.compact == livePlace.compact && Objects.equals(this.x, livePlace.x) && Objects.equals(this.y, livePlace.y) && Objects.equals(this.rx, livePlace.rx) && Objects.equals(this.ry, livePlace.ry) && Objects.equals(this.fade, livePlace.fade) && Objects.equals(this.rfade, livePlace.rfade);
    }

    @Override
    public final int hashCode() {
        // The position must be non-null here, unlike the other fields.
        int hashCode = this.position.hashCode() * 31;
        int hashCode2 = (Boolean.hashCode(this.compact) + hashCode) * 31;
        Float x = this.x;
        int hashCode3 = (hashCode2 + (x == null ? 0 : x.hashCode())) * 31;
        Float y = this.y;
        int hashCode4 = (hashCode3 + (y == null ? 0 : y.hashCode())) * 31;
        Float rx = this.rx;
        int hashCode5 = (hashCode4 + (rx == null ? 0 : rx.hashCode())) * 31;
        Float ry = this.ry;
        int hashCode6 = (hashCode5 + (ry == null ? 0 : ry.hashCode())) * 31;
        String fade = this.fade;
        int hashCode7 = (hashCode6 + (fade == null ? 0 : fade.hashCode())) * 31;
        String rfade = this.rfade;
        return hashCode7 + (rfade == null ? 0 : rfade.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("LivePlace(position=");
        sb.append(this.position);
        sb.append(", compact=");
        sb.append(this.compact);
        sb.append(", x=");
        sb.append(this.x);
        sb.append(", y=");
        sb.append(this.y);
        sb.append(", rx=");
        sb.append(this.rx);
        sb.append(", ry=");
        sb.append(this.ry);
        sb.append(", fade=");
        sb.append(this.fade);
        sb.append(", rfade=");
        sb.append(this.rfade);
        sb.append(")");
        return sb.toString();
    }

    public LivePlace(String position, boolean compact, Float x, Float y, Float rx, Float ry, String fade, String rfade) {
        this.position = position;
        this.compact = compact;
        this.x = x;
        this.y = y;
        this.rx = rx;
        this.ry = ry;
        this.fade = fade;
        this.rfade = rfade;
    }

    // When mirrored, use rfade or flip a left/right fade unless an explicit rx is set.
    public final String resolveFade(boolean mirrored) {
        String fade = this.fade;
        if (!mirrored) {
            return fade;
        }
        String rfade = this.rfade;
        if (rfade != null) {
            return rfade;
        }
        // An explicit rx means the mirrored placement is given directly, so no fade is derived.
        if (this.rx != null) {
            return null;
        }
        if (Objects.equals(fade, "left")) {
            return "right";
        }
        if (Objects.equals(fade, "right")) {
            return "left";
        }
        // A null fade, or a fade other than left or right, gives no mirrored fade.
        return null;
    }
}
