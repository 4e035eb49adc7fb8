package app.overlay;

import kotlin.jvm.functions.Function1;

/**
 * The POST of PlayerHelper.requestWithRetry: call(connectTimeoutMs) sends json to url (80 s read
 * limit) and gives the HttpResponse; a connect timeout reaches the caller, which retries once.
 */
public final class RequestTask implements Function1 {
    public final PlayerHelper helper;
    public final String url;
    public final String json;
    public final int kind;

    public RequestTask(PlayerHelper helper, String url, String json, int kind) {
        this.helper = helper;
        this.url = url;
        this.json = json;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object connectTimeoutMs) {
        try {
            return PlayerHelper.postJson(this.helper, this.url, this.json, ((Number) connectTimeoutMs).intValue(), 80000);
        } catch (Throwable thrown) {
            throw RequestTask.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception (SocketTimeoutException) without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
