package app.overlay;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * One GET of HttpFetcher.fetch: invoke(connectTimeoutMs) connects with that timeout, reads at most
 * the fetcher's buffer size and returns a FetchResponse. An I/O failure is thrown unchanged (it is
 * not declared, as from Kotlin), so fetch can retry an early connect timeout.
 */
public final class HttpFetchLambda {
    public final HttpFetcher fetcher;
    public final String url;
    public final Map<String, String> headers;
    public final int kind;

    public HttpFetchLambda(HttpFetcher fetcher, String url, Map<String, String> headers, int kind) {
        this.fetcher = fetcher;
        this.url = url;
        this.headers = headers;
        this.kind = kind;
    }

    public final Object invoke(int connectTimeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(this.url).openConnection();
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            for (Map.Entry<String, String> header : this.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (out.size() + n > this.fetcher.bufferSize) {
                            throw new java.io.IOException("body over " + this.fetcher.bufferSize + " bytes");
                        }
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            byte[] body = out.toByteArray();
            // A 404 is "gone" when the server flags the removal as permanent.
            boolean gone = status == 404 && (conn.getHeaderField("X-Noviera-Gone") != null
                    || new String(body, "UTF-8").contains("\"gone\""));
            return new FetchResponse(status, body, conn.getHeaderField("ETag"), status == 304, gone);
        } catch (java.io.IOException e) {
            throw sneakyThrow(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
