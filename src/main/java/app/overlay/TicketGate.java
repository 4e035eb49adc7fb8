package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/** Holds the pending [Ticket]; each release starts a new generation. */
public final class TicketGate {
    public Ticket ticket;
    /**
     * Incremented by every successful release and never reset here.
     */
    public long generation = 0L;

    /** True iff [ticket] is the pending one and has passed either of its deadlines. */
    public final boolean isDue(Ticket ticket, long now, long wallNow) {
        // now is checked against deadline and wallNow against wallEnd. Reaching either one is
        // enough.
        return Intrinsics.areEqual(this.ticket, ticket) && (now >= ticket.deadline || wallNow >= ticket.wallEnd);
    }

    /** Clears [ticket] if it is still the pending one and bumps the generation. */
    public final void release(Ticket ticket) {
        // A ticket that is not the pending one changes nothing. release(null) with nothing pending
        // still bumps the generation.
        if (!Intrinsics.areEqual(this.ticket, ticket)) return;
        this.ticket = null;
        generation++;
    }
}
