/*
 * Implements several repeating jobs chosen by mode; each job casts target to the object it works
 * on and reposts itself to keep going. Mode 0 checks a YouTube handoff every 500 ms, and modes 1
 * and 2 redraw a pulsing wheel menu and a clock. Mode 3 keeps pushing back a pause deadline while
 * paused, and any other mode ticks a greeting overlay every 200 ms. A job stops when it returns
 * without reposting, such as after completeReturn, once the player is no longer paused, or once
 * the overlay is destroyed.
 */
package app.overlay;

import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import kotlin.collections.CollectionsKt;

/** Self-rescheduling periodic tasks; {@code mode} selects the work. */
public final class PollTask implements Runnable {
    public final int mode;
    public final Object target;

    public PollTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                NativeYoutubeHandoff handoff = (NativeYoutubeHandoff) target;
                Ticket session = handoff.sessionHolder.ticket;
                // Without a ticket, polling ends here and is not rescheduled.
                if (session == null) {
                    return;
                }
                if (handoff.sessionHolder.isDue(session, SystemClock.elapsedRealtime(), System.currentTimeMillis())) {
                    // Deadline reached: return.
                    handoff.completeReturn("deadline", true);
                } else {
                    List<MediaSessionBridge> sessions = PlayerUtil.getMediaSessions(handoff.activity);
                    if (sessions == null) {
                        handoff.completeReturn("session_access_lost", true);
                    } else {
                        // The bound session must still be among the active ones.
                        MediaSessionBridge bound = handoff.mediaSession;
                        if (bound != null) {
                            Iterator<MediaSessionBridge> bi = sessions.iterator();
                            while (true) {
                                if (bi.hasNext()) {
                                    MediaSessionBridge current = bi.next();
                                    // Sessions are matched by equal metadata; reaching the end of
                                    // the list without a match ends the handoff as session_lost.
                                    if (!Objects.equals(current.getMetadata(), bound.getMetadata())) continue;
                                } else {
                                    handoff.completeReturn("session_lost", true);
                                    return;
                                }
                                break;
                            }
                        }
                        MediaSessionBridge rebound = handoff.mediaSession;
                        Handler main = handoff.mainHandler;
                        // Bind a session once the last seek is at least 1.5s old.
                        if (rebound == null
                                && SystemClock.elapsedRealtime() - handoff.lastSeekMs >= 1500L) {
                            // Two parallel lists hold one status text and one playback state per
                            // session, with 0 when the state is null; findYoutubeTvSessionIndex
                            // uses them to pick a session by index.
                            ArrayList descriptions = new ArrayList(CollectionsKt.collectionSizeOrDefault(sessions, 10));
                            for (MediaSessionBridge item : sessions) {
                                descriptions.add(item.getStatusText());
                            }
                            ArrayList states = new ArrayList(CollectionsKt.collectionSizeOrDefault(sessions, 10));
                            for (MediaSessionBridge item : sessions) {
                                PlaybackState playback = item.getPlaybackState();
                                states.add(playback != null ? playback.getState() : 0);
                            }
                            Integer boundIndex = PlayerUtil.findYoutubeTvSessionIndex(descriptions, states);
                            if (boundIndex != null) {
                                MediaSessionBridge connectedSession = sessions.get(boundIndex);
                                handoff.mediaSession = connectedSession;
                                // The callback is registered with the main handler, the same
                                // handler this poll is posted on.
                                handoff.pauseRequest = new SessionPlaybackCallback(handoff, connectedSession);
                                connectedSession.setSessionCallback(handoff.pauseRequest, main);
                                handoff.publishStatus("session_bound");
                            }
                        }
                        // Between 1.5 and 15 seconds after the last seek, a missing session keeps
                        // polling; at 15001 ms without one, the handoff ends.
                        if (handoff.mediaSession == null
                                && SystemClock.elapsedRealtime() - handoff.lastSeekMs > 15000L) {
                            // Still no session 15s after the seek: give up.
                            handoff.completeReturn("session_unavailable", true);
                        } else {
                            handoff.publishStatus("active");
                            main.postDelayed(this, 500L);
                        }
                    }
                }
                return;
            case 1:
                // t is the position within a 1400 ms cycle, from 0 to 1. At 0 ms amp is 1, and at
                // 700 ms cos(pi) gives 0, so the pulse fades and returns each cycle.
                double t = (System.currentTimeMillis() % 1400L) / 1400.0;
                float amp = (float) Math.cos(t * 2.0 * Math.PI) * 0.5f + 0.5f;
                WheelMenuView wheel = (WheelMenuView) target;
                wheel.pulseFraction = amp;
                wheel.invalidate();
                // Reposting every 80 ms gives about 12 frames per second.
                wheel.postDelayed(this, 80L);
                return;
            case 2:
                View clockView = (ClockView) target;
                clockView.invalidate();
                // Redraws once a second so the clock face updates.
                clockView.postDelayed(this, 1000L);
                return;
            case 3:
                // For example, a timeoutMs of 30000 sets the deadline 30 s past the opener's value
                // and checks again in 10 s; when not paused, no repost happens, so the loop ends.
                if (((PlayerConfig2) target).paused) {
                    // Extend the deadline and check again after a third of the timeout.
                    PlayerUtil.deadlineAt = ((Number) ((PlayerConfig2) target).opener.invoke()).longValue()
                            + ((PlayerConfig2) target).timeoutMs;
                    ((PlayerConfig2) target).closer.invoke(this, Long.valueOf(((PlayerConfig2) target).timeoutMs / 3));
                }
                return;
            default:
                // A destroyed overlay stops the tick chain here, before any views are touched.
                if (((GreetingOverlay) target).destroyed) return;
                // Hide the backdrop once the menu is no longer open.
                if (!((GreetingOverlay) target).showQueue.isOpen()
                        && ((GreetingOverlay) target).backdrop.getVisibility() == View.VISIBLE) {
                    ((GreetingOverlay) target).hideAll();
                }
                // End the greeting once its time is up.
                long now = SystemClock.elapsedRealtime();
                if (Objects.equals(((GreetingOverlay) target).currentKind, "greet")
                        && now >= ((GreetingOverlay) target).lastHiddenAt) {
                    ((GreetingOverlay) target).dismissCurrent();
                }
                // A holdUntil of 0 means no hold; it is reset to 0 before hidePill so that the
                // pill is hidden once per hold.
                if (1L <= ((GreetingOverlay) target).holdUntil && ((GreetingOverlay) target).holdUntil <= now) {
                    ((GreetingOverlay) target).holdUntil = 0L;
                    ((GreetingOverlay) target).hidePill();
                }
                ((GreetingOverlay) target).handler.postDelayed(this, 200L);
                return;
        }
    }
}
