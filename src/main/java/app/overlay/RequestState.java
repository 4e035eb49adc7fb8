package app.overlay;

public final class RequestState {
    public long id;
    public String tag;
    public boolean cancelled;
    public boolean done;
    /** Set once the start this state belongs to has rendered its first page; cleared when it ends. */
    public boolean active;

    /**
     * True only for the same id on a request that is not cancelled. done is not checked.
     */
    public final boolean matchesId(long requestId) {
        return requestId == id && !cancelled;
    }
}
