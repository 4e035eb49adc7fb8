/*
 * Value type for a scheduled occurrence: a generation number, an occurrence string and two
 * deadlines, which TicketGate checks against now and wallNow. Equality compares all four fields,
 * so TicketGate treats a rebuilt ticket with the same values as the pending one.
 */
package app.overlay;

import kotlin.jvm.internal.Intrinsics;

/** One scheduled occurrence and its two deadlines. Equality is by value. */
public final class Ticket {
    public final long generation;
    public final String occurrence;
    public final long deadline;
    public final long wallEnd;

    public Ticket(long generation, String occurrence, long deadline, long wallEnd) {
        this.generation = generation;
        this.occurrence = occurrence;
        this.deadline = deadline;
        this.wallEnd = wallEnd;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Ticket)) {
            return false;
        }
        Ticket other = (Ticket) o;
        if (generation != other.generation) {
            return false;
        }
        if (!Intrinsics.areEqual(occurrence, other.occurrence)) {
            return false;
        }
        if (deadline != other.deadline) {
            return false;
        }
        return wallEnd == other.wallEnd;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(generation) * 31;
        // Mixes the fields in the same order as equals, so equal tickets hash alike; occurrence
        // must not be null here.
        result = (occurrence.hashCode() + result) * 31;
        result = (Long.hashCode(deadline) + result) * 31;
        return Long.hashCode(wallEnd) + result;
    }

    @Override
    public final String toString() {
        return "Ticket(generation=" + generation + ", occurrence=" + occurrence + ", deadline=" + deadline + ", wallEnd=" + wallEnd + ")";
    }
}
