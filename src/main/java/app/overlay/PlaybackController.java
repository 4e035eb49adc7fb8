/*
 * Serves two roles, selected by constructor. Built with a bridge and a kind, pause2 and play2 send
 * the command either through a media controller's transport controls (kind 0) or through
 * PlaybackLease with the target's expected lease. Built with no arguments, target is a
 * TimeoutConfig, and checkRestartBudget uses a history of (time, scope) pairs to decide whether
 * another restart is allowed and at which TraceScope.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Pair;
import org.json.JSONException;

public final class PlaybackController {
    public final int kind;
    public final Object target;

    public PlaybackController(MediaSessionBridge bridge, int kind) {
        this.kind = kind;
        this.target = bridge;
    }

    public PlayerUtil checkRestartBudget(long now, ArrayList restartHistory, TraceScope requestedScope) {
        ArrayList recentRestarts = new ArrayList();
        for (Object element : restartHistory) {
            Pair restart = (Pair) element;
            long maxAgeMs = ((TimeoutConfig) target).maxAgeMs;
            long ageMs = now - ((Number) restart.getFirst()).longValue();
            // Only past entries within maxAgeMs count; a timestamp later than now gives a negative
            // age and is ignored.
            if (0 <= ageMs && ageMs < maxAgeMs) {
                recentRestarts.add(element);
            }
        }
        int maxCount = ((TimeoutConfig) target).maxCount;
        long maxAgeMs2 = ((TimeoutConfig) target).maxAgeMs;
        if (recentRestarts.size() >= maxCount) {
            // For example with maxCount 4, four restarts inside the window refuse any further one,
            // whatever the scope.
            return new WhyFailure("budget: " + recentRestarts.size() + " steps in " + (maxAgeMs2 / 60000) + " min");
        }
        // Latest restart in the window
        Pair pair = null;
        Iterator iterator = recentRestarts.iterator();
        if (iterator.hasNext()) {
            pair = (Pair) iterator.next();
            long latest = ((Number) pair.getFirst()).longValue();
            while (iterator.hasNext()) {
                Pair candidate = (Pair) iterator.next();
                long time = ((Number) candidate.getFirst()).longValue();
                // The strict comparison keeps the first of several entries that share the same
                // time.
                if (latest < time) {
                    pair = candidate;
                    latest = time;
                }
            }
        }
        // Escalate one scope if the last restart was recent
        TraceScope lastScope = (pair != null && (now - ((Number) pair.getFirst()).longValue()) < ((TimeoutConfig) target).timeoutMs) ? TraceScope.values()[Math.min(((TraceScope) pair.getSecond()).ordinal() + 1, 2)] : TraceScope.SURFACE;

        // The requested scope is a lower bound. For example, if the newest restart in the window
        // is at ordinal 0 and younger than timeoutMs, the scope becomes ordinal 1, yet a requested
        // ordinal 2 still replaces it.
        if (lastScope.ordinal() < requestedScope.ordinal()) {
            lastScope = requestedScope;
        }

        if (lastScope == TraceScope.PROCESS) {
            ArrayList processRestarts = new ArrayList();
            for (Object element2 : recentRestarts) {
                if (((Pair) element2).getSecond() == TraceScope.PROCESS) {
                    processRestarts.add(element2);
                }
            }
            // Process restarts are limited separately: reaching minCount of them within the window
            // refuses the request even when the overall count is under maxCount.
            if (processRestarts.size() >= ((TimeoutConfig) target).minCount) {
                return new WhyFailure("process restarts: " + processRestarts.size() + " in " + (maxAgeMs2 / 60000) + " min");
            }

            Pair pair2 = null;
            Iterator iterator2 = processRestarts.iterator();
            if (iterator2.hasNext()) {
                pair2 = (Pair) iterator2.next();
                long latest = ((Number) pair2.getFirst()).longValue();
                while (iterator2.hasNext()) {
                    Pair candidate = (Pair) iterator2.next();
                    long time = ((Number) candidate.getFirst()).longValue();
                    if (latest < time) {
                        pair2 = candidate;
                        latest = time;
                    }
                }
            }
            // The newest process restart must be at least graceMs old; a newer one refuses the
            // request.
            if (pair2 != null && (now - ((Number) pair2.getFirst()).longValue()) < ((TimeoutConfig) target).graceMs) {
                return new WhyFailure("process restart too soon");
            }
        }
        return new FailureWithCause(lastScope);
    }

    public void pause2() throws JSONException {
        // kind picks the channel: 0 uses the transport controls, and any other value goes through
        // PlaybackLease.dispatchCommand.
        switch (kind) {
            case 0:
                ((MediaControllerAdapter) target).controller.getTransportControls().pause();
                break;
            default:
                PlaybackLease lease = PlaybackLease.instance;
                PlaybackLease.dispatchCommand("pause", ((MediaSessionHandle) target).expectedLease);
                break;
        }
    }

    public void play2() throws JSONException {
        switch (kind) {
            case 0:
                ((MediaControllerAdapter) target).controller.getTransportControls().play();
                break;
            default:
                PlaybackLease lease = PlaybackLease.instance;
                PlaybackLease.dispatchCommand("play", ((MediaSessionHandle) target).expectedLease);
                break;
        }
    }

    public PlaybackController() {
        this.kind = 1;
        TimeoutConfig config = new TimeoutConfig();
        this.target = config;
    }
}
