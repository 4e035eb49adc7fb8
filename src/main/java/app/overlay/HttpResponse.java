package app.overlay;

/**
 * Answer of PlayerHelper.postJson: the body text and the HTTP status code.
 */
public final class HttpResponse {
    public final String text;
    public final int statusCode;

    public HttpResponse(String text, int statusCode) {
        this.text = text;
        this.statusCode = statusCode;
    }
}
