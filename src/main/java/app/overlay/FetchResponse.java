package app.overlay;

/**
 * Result of HttpFetcher.fetch: the HTTP status and body, the ETag, fresh when the copy already
 * held is still current (a 304 answer), and gone for a 404 that marks the resource as removed.
 */
public final class FetchResponse {
    public final int status;
    public final byte[] body;
    public final String etag;
    public final boolean fresh;
    public final boolean gone;

    public FetchResponse(int status, byte[] body, String etag, boolean fresh, boolean gone) {
        this.status = status;
        this.body = body;
        this.etag = etag;
        this.fresh = fresh;
        this.gone = gone;
    }
}
