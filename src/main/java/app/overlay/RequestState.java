package app.overlay;

public final class RequestState {
    public long id;
    public String tag;
    public boolean cancelled;
    public boolean done;

    /**
     * True only for the same id on a request that is not cancelled. done is not checked.
     */
    public final boolean matchesId(long requestId) {
        return requestId == id && !cancelled;
    }
}
