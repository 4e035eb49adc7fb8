/*
 * Carries a timestamp and a JSON payload to one of two targets. Kind 0 forwards them to
 * NativeYoutubeRegionSession.launchWhenReady together with the elapsed-realtime clock read when
 * run starts. Kind 1 applies an overlay state object to a GreetingOverlay: voice strings, QR text
 * and corner, one-shot events, and a session lease that decides whether a greeting, a listening
 * pill or a photo load appears. Any throwable, including the checked JSONException from getString
 * and getInt, leaves run unchanged through sneakyThrow.
 */
package app.overlay;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.AbstractCollection;
import java.util.regex.Pattern;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class StateUpdateTask implements Runnable {
    /**
     * 0 for the region session, 1 for the greeting overlay; the constructor used fixes it, and any
     * value other than 0 takes the overlay branch.
     */
    public final int kind;
    /**
     * In the overlay branch this is the base for lease deadlines, which are compared with
     * SystemClock.elapsedRealtime, so the value has to come from that same clock.
     */
    public final long timestamp;
    /**
     * Typed as Object so one field can hold either target; run casts it according to kind.
     */
    public final Object target;
    public final JSONObject payload;

    public StateUpdateTask(long j, NativeYoutubeRegionSession nativeYoutubeRegionSession, JSONObject jSONObject) {
        this.kind = 0;
        this.timestamp = j;
        this.target = nativeYoutubeRegionSession;
        this.payload = jSONObject;
    }

    /**
     * The parameter order differs from the session constructor, which keeps the two overloads
     * distinct.
     */
    public StateUpdateTask(GreetingOverlay greetingOverlay, JSONObject jSONObject, long j) {
        this.kind = 1;
        this.target = greetingOverlay;
        this.payload = jSONObject;
        this.timestamp = j;
    }

    @Override
    public final void run() {
        try {
            int i = this.kind;
            Object obj = this.target;
            switch (i) {
                case 0: {
                    NativeYoutubeRegionSession nativeYoutubeRegionSession = (NativeYoutubeRegionSession) obj;
                    Intrinsics.checkNotNullParameter(nativeYoutubeRegionSession, "this$0");
                    long j = this.timestamp;
                    JSONObject payload = this.payload;
                    // Reading the clock at run time, not at construction, lets launchWhenReady see
                    // how long the task waited before running.
                    NativeYoutubeRegionSession.launchWhenReady(j, nativeYoutubeRegionSession, payload, SystemClock.elapsedRealtime());
                    return;
                }
                default: {
                    GreetingOverlay greetingOverlay = (GreetingOverlay) obj;
                    JSONObject jSONObject2 = this.payload;
                    long j3 = this.timestamp;
                    Intrinsics.checkNotNullParameter(greetingOverlay, "this$0");
                    Intrinsics.checkNotNullParameter(jSONObject2, "$state");
                    // A destroyed overlay ignores the update entirely.
                    if (!greetingOverlay.destroyed) {
                        // When enabled is false or missing, the branch at the end resets the
                        // queue, hides the photo and pill and clears the shared QR text.
                        if (jSONObject2.optBoolean("enabled")) {
                            JSONObject optJSONObject = jSONObject2.optJSONObject("voice");
                            if (optJSONObject != null) {
                                // Voice strings are replaced only when present, so a state without
                                // voice keeps the lines str() used before.
                                greetingOverlay.strings = optJSONObject;
                            }
                            String qrUrl = jSONObject2.optString("qr_url");
                            Intrinsics.checkNotNullExpressionValue(qrUrl, "optString(...)");
                            // AppUtils.counter is bumped only on an actual change of text; the
                            // disabled branch bumps it the same way when it clears the text to
                            // empty.
                            if (!qrUrl.equals(AppUtils.lastText)) {
                                AppUtils.lastText = qrUrl;
                                AppUtils.counter++;
                            }
                            String qrCornerValue = jSONObject2.optString("qr_corner");
                            Intrinsics.checkNotNullExpressionValue(qrCornerValue, "optString(...)");
                            String qrCorner;
                            // Any value other than bottom_left, including a missing key, falls
                            // back to bottom_right.
                            if (Intrinsics.areEqual(qrCornerValue, "bottom_left")) {
                                qrCorner = "bottom_left";
                            } else {
                                qrCorner = "bottom_right";
                            }
                            // Layout is touched only when the corner changes; if the pill's params
                            // are not FrameLayout params, the new anchor is still stored but the
                            // pill keeps its position.
                            if (!qrCorner.equals(greetingOverlay.anchor)) {
                                greetingOverlay.anchor = qrCorner;
                                boolean left = qrCorner.equals("bottom_left");
                                View pill = greetingOverlay.pill;
                                ViewGroup.LayoutParams layoutParams = pill.getLayoutParams();
                                FrameLayout.LayoutParams params;
                                if (layoutParams instanceof FrameLayout.LayoutParams) {
                                    params = (FrameLayout.LayoutParams) layoutParams;
                                } else {
                                    params = null;
                                }
                                if (params != null) {
                                    // Bottom corner opposite the QR code: END for bottom_left, otherwise START.
                                    params.gravity = (left ? 8388613 : 8388611) | 0x50;
                                    pill.setLayoutParams(params);
                                }
                            }
                            JSONObject jSONObject = jSONObject2.optJSONObject("event");
                            if (jSONObject != null) {
                                String optString = jSONObject.optString("id");
                                // dismissedKeys.add returns false for an id already seen, so each
                                // event id acts at most once, and an event with an empty id never
                                // acts.
                                if (optString.length() > 0 && greetingOverlay.dismissedKeys.add(optString)) {
                                    if (Intrinsics.areEqual(jSONObject.optString("type"), "coffee")) {
                                        // Coffee is shown unless a greeting is on screen; other
                                        // event types only show their line as a pill when nothing
                                        // is displayed, that is, when currentKind is empty.
                                        if (!Intrinsics.areEqual(greetingOverlay.currentKind, "greet")) {
                                            greetingOverlay.showKind("coffee");
                                        }
                                    } else {
                                        if (Intrinsics.areEqual(greetingOverlay.currentKind, "")) {
                                            String optString2 = jSONObject.optString("line");
                                            Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
                                            optString2 = greetingOverlay.str(optString2);
                                            Intrinsics.checkNotNullExpressionValue(optString2, "line(...)");
                                            greetingOverlay.showPill(optString2, 7000);
                                        }
                                    }
                                }
                            }
                            jSONObject = jSONObject2.optJSONObject("session");
                            // Without a session object, teardown happens only if a greeting target
                            // is held or the farewell id is one already greeted; otherwise the
                            // method returns with nothing changed.
                            if (jSONObject == null) {
                                String optString = "";
                                // isNull is checked first because optString on a JSON null would
                                // return the text null instead of the empty fallback.
                                if (!jSONObject2.isNull("farewell")) {
                                    optString = jSONObject2.optString("farewell", "");
                                }
                                if (greetingOverlay.greetTarget == null) {
                                    if (optString.length() <= 0 || !greetingOverlay.shownKeys.contains(optString)) {
                                        return;
                                    }
                                }
                                greetingOverlay.showQueue.reset();
                                greetingOverlay.hideAll();
                                greetingOverlay.hidePill();
                                if (optString.length() > 0) {
                                    // pendingKeys makes the bye display appear once per farewell
                                    // id; a repeated farewell only dismisses a greeting still on
                                    // screen.
                                    if (greetingOverlay.pendingKeys.contains(optString)) {
                                        if (Intrinsics.areEqual(greetingOverlay.currentKind, "greet")) {
                                            greetingOverlay.dismissCurrent();
                                        }
                                    } else {
                                        greetingOverlay.pendingKeys.add(optString);
                                        greetingOverlay.showKind("bye");
                                    }
                                } else {
                                    if (Intrinsics.areEqual(greetingOverlay.currentKind, "greet")) {
                                        greetingOverlay.dismissCurrent();
                                    }
                                }
                                // Clearing the target makes a later update without a session
                                // return early unless its farewell id was already greeted.
                                greetingOverlay.greetTarget = null;
                            } else {
                                // getString and getInt throw when a key is missing or the wrong
                                // type, and the exception escapes run through sneakyThrow.
                                String optString2 = jSONObject.getString("id");
                                int i2 = jSONObject.getInt("sequence");
                                Integer num = jSONObject.isNull("media_id") ? null : Integer.valueOf(jSONObject.getInt("media_id"));
                                ShowQueue showQueue = greetingOverlay.showQueue;
                                int leaseSeconds = jSONObject.getInt("lease_seconds");
                                int hardSeconds = jSONObject.getInt("hard_seconds");
                                showQueue.validate();
                                AbstractCollection expiredIds = showQueue.expiredIds;
                                boolean z2;
                                // Take the session only if it is not expired, not empty and not older than the one held.
                                if (!expiredIds.contains(optString2) && optString2.length() != 0 && i2 >= 0) {
                                    String currentId = showQueue.sessionId;
                                    // A different session id discards the held one, so the old
                                    // session's sequence and deadlines cannot block the new one.
                                    if (currentId != null && !Intrinsics.areEqual(currentId, optString2)) {
                                        showQueue.reset();
                                    }
                                    // Both deadlines are timestamp plus seconds times 1000, with
                                    // bounds 0..1800 and 0..30 passed to coerceIn. For example, a
                                    // lease of 12 at timestamp 50000 gives 62000 when 12 is within
                                    // range.
                                    long hardUntil = RangesKt.coerceIn(hardSeconds, 0, 1800) * 1000L + j3;
                                    long leaseUntil = RangesKt.coerceIn(leaseSeconds, 0, 30) * 1000L + j3;
                                    // A session whose hard or lease deadline has already passed is
                                    // recorded as expired and refused on every later update
                                    // carrying the same id.
                                    if (SystemClock.elapsedRealtime() < hardUntil && SystemClock.elapsedRealtime() < leaseUntil) {
                                        // Within one session a lower sequence is stale and
                                        // refused; an equal or higher sequence refreshes the
                                        // lease.
                                        if (!Intrinsics.areEqual(showQueue.sessionId, optString2) || i2 >= showQueue.sequence) {
                                            if (Intrinsics.areEqual(showQueue.sessionId, optString2)) {
                                                // Within one session the hard deadline can only move
                                                // earlier: a held 62000 and a new 70000 keep 62000.
                                                hardUntil = Math.min(showQueue.hardUntil, hardUntil);
                                            }
                                            showQueue.hardUntil = hardUntil;
                                            showQueue.sessionId = optString2;
                                            showQueue.sequence = i2;
                                            showQueue.mediaId = num;
                                            // The lease never outlives the hard deadline: a lease
                                            // of 80000 with a hard deadline of 62000 stores 62000.
                                            showQueue.leaseUntil = Math.min(leaseUntil, hardUntil);
                                            z2 = showQueue.validate();
                                        } else {
                                            z2 = false;
                                        }
                                    } else {
                                        expiredIds.add(optString2);
                                        z2 = false;
                                    }
                                } else {
                                    z2 = false;
                                }
                                // z2 is true only when the session was accepted and validate still
                                // reports it valid; any refusal hides the photos.
                                if (!z2) {
                                    greetingOverlay.hideAll();
                                } else {
                                    // A new target clears the per-session memos so its listening
                                    // pill and caption cycle start fresh.
                                    if (!Intrinsics.areEqual(greetingOverlay.greetTarget, optString2)) {
                                        greetingOverlay.greetTarget = optString2;
                                        greetingOverlay.lastGreet = null;
                                        greetingOverlay.lastKey = null;
                                        long j2 = (long) jSONObject.optInt("age_seconds", 99);
                                        // A greeting is shown only the first time an id is seen
                                        // and only when age_seconds is 8 or less; a missing age
                                        // defaults to 99, so no greeting. Both paths record the
                                        // id, so later updates never greet it again.
                                        if (greetingOverlay.shownKeys.contains(optString2) || j2 > 8) {
                                            greetingOverlay.shownKeys.add(optString2);
                                        } else {
                                            greetingOverlay.shownKeys.add(optString2);
                                            greetingOverlay.lastHiddenAt = SystemClock.elapsedRealtime() + 5600;
                                            greetingOverlay.showKind("greet");
                                        }
                                    }
                                    // Without media the photos are hidden, and the listening pill
                                    // is shown once per session id while nothing else is
                                    // displayed.
                                    if (num == null) {
                                        greetingOverlay.hideAll();
                                        if (Intrinsics.areEqual(greetingOverlay.currentKind, "")) {
                                            if (!Intrinsics.areEqual(greetingOverlay.lastGreet, optString2)) {
                                                greetingOverlay.lastGreet = optString2;
                                                String listening = greetingOverlay.str("listening");
                                                Intrinsics.checkNotNullExpressionValue(listening, "line(...)");
                                                greetingOverlay.showPill(listening, 9000);
                                            }
                                        }
                                    } else {
                                        String optString = jSONObject.optString("sha256");
                                        // Only a lowercase 64-character hex digest is accepted;
                                        // anything else leaves the display as it is.
                                        Pattern compile = Pattern.compile("[0-9a-f]{64}");
                                        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                                        if (compile.matcher(optString).matches()) {
                                            // The composite key names one asset: session s1,
                                            // sequence 3 and media 42 give s1:3:42: followed by
                                            // the digest.
                                            String payload = optString2 + ":" + i2 + ":" + num + ":" + optString;
                                            if (Intrinsics.areEqual(greetingOverlay.activeId, payload)) {
                                                // An asset already active is re-enqueued only when
                                                // the reported applied sequence or applied media id
                                                // differs; a missing value reads as -1 and so always
                                                // differs.
                                                if (jSONObject.optInt("applied_sequence", -1) != i2 || jSONObject.optInt("applied_media_id", -1) != num.intValue()) {
                                                    greetingOverlay.enqueue(optString2, i2, num, optString, payload);
                                                }
                                            } else {
                                                // pendingId prevents a second load for the same key
                                                // while one is in flight, and PhotoSwapTask checks
                                                // it before swapping the result in.
                                                if (!Intrinsics.areEqual(greetingOverlay.pendingId, payload)) {
                                                    greetingOverlay.pendingId = payload;
                                                    greetingOverlay.executor.execute(new AssetBitmapTask(greetingOverlay, optString2, num, optString, payload, i2));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            greetingOverlay.showQueue.reset();
                            greetingOverlay.hideAll();
                            greetingOverlay.hidePill();
                            if (!"".equals(AppUtils.lastText)) {
                                AppUtils.lastText = "";
                                AppUtils.counter++;
                            }
                        }
                    }
                    return;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown unchanged and the
        // declared RuntimeException is never returned; callers write throw sneakyThrow(th) to
        // satisfy flow analysis.
        throw (T) thrown;
    }
}
