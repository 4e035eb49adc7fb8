/*
 * Holds one playable entry's data in final fields: service and content ids, mode and detail,
 * optional start and end times, the event name to report, a uid base, an optional box and a
 * weight.
 */
package app.overlay;

import android.graphics.Paint;
import kotlin.jvm.internal.Intrinsics;

public final class PlaybackItem {
    /**
     * One anti-aliased Paint is shared by every instance.
     */
    public static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String service;
    public final String contentId;
    public final String mode;
    public final String detail;
    public final Long startAt;
    public final Long endAt;
    public final String reportEvent;
    public final String uidBase;
    public final FiBox box;
    public final float weight;

    public PlaybackItem(String service, String contentId, String kind, String mode, String detail, Long startAt, Long endAt,
            String reportEvent, String uidBase, FiBox box, float weight) {
        // service, contentId, kind, mode, reportEvent and uidBase must be non-null; detail,
        // startAt, endAt and box may be null.
        Intrinsics.checkNotNullParameter(service, "service");
        Intrinsics.checkNotNullParameter(contentId, "contentId");
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(reportEvent, "reportEvent");
        Intrinsics.checkNotNullParameter(uidBase, "uidBase");
        this.service = service;
        this.contentId = contentId;
        this.mode = mode;
        this.detail = detail;
        this.startAt = startAt;
        this.endAt = endAt;
        this.reportEvent = reportEvent;
        this.uidBase = uidBase;
        this.box = box;
        this.weight = weight;
    }
}
