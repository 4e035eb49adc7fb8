package app.overlay;

import java.net.SocketTimeoutException;
import java.util.Map;

/**
 * Fetches with one retry. The default buffer is 16 MiB.
 */
public final class HttpFetcher {
    public final int bufferSize;

    public HttpFetcher() {
        this(16777216);
    }

    public HttpFetcher(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public final FetchResponse fetch(String url, Map<String, String> headers) throws SocketTimeoutException {
        HttpFetchLambda httpFetchLambda = new HttpFetchLambda(this, url, headers, 0);
        long start = System.currentTimeMillis();
        Object response;
        try {
            response = httpFetchLambda.invoke(2000);
        } catch (Exception e) {
            // The attempt may throw SocketTimeoutException without declaring it.
            if (!(e instanceof SocketTimeoutException) || System.currentTimeMillis() - start > 2600L) {
                throw e;
            }
            // A timeout that came early gets one more try with a longer timeout.
            response = httpFetchLambda.invoke(3000);
        }
        return (FetchResponse) response;
    }
}
