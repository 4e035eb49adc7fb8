/*
 * Pairs a JSON request with a response slot and a one-shot latch, so a waiting thread can block
 * until a reply arrives.
 */
package app.overlay;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public final class PendingResponse {

    public final JSONObject request;

    public volatile JSONObject response;

    public final CountDownLatch latch = new CountDownLatch(1);

    public PendingResponse(JSONObject request) {
        this.request = request;
    }
}
