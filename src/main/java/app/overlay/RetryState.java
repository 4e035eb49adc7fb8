package app.overlay;

/** Download backoff of one media file: failed attempts so far and the earliest next try. */
public final class RetryState {
    public int attempts;
    public long retryAt;
}
