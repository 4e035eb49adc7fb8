package app.overlay;

import android.net.Uri;

import java.util.Collections;

/**
 * Tells window.php that the overlay shows a session's picture (op=ack with the session, sequence,
 * media id and digest). Runs on the overlay's executor. When the ack is not accepted, lastRequest is
 * released after 5 s so that the next state poll can send it again.
 */
public final class AckSender implements Runnable {
    public final GreetingOverlay overlay;
    public final String sessionId;
    public final int sequence;
    public final int mediaId;
    public final String sha256;
    public final String requestId;

    public AckSender(GreetingOverlay overlay, String sessionId, int sequence, int mediaId, String sha256, String requestId) {
        this.overlay = overlay;
        this.sessionId = sessionId;
        this.sequence = sequence;
        this.mediaId = mediaId;
        this.sha256 = sha256;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        GreetingOverlay overlay = this.overlay;
        if (overlay.destroyed) {
            return;
        }
        int status;
        try {
            String url = overlay.buildWindowUrl() + "?op=ack&v=373&session=" + Uri.encode(this.sessionId)
                    + "&sequence=" + this.sequence + "&media_id=" + this.mediaId + "&sha256=" + Uri.encode(this.sha256);
            status = new HttpFetcher(65536).fetch(url, Collections.singletonMap("X-Noviera-Token", overlay.token)).status;
        } catch (Exception e) {
            status = 0;
        }
        if (status / 100 != 2) {
            overlay.handler.postDelayed(new DelayedAction(overlay, this.requestId, 2), 5000L);
        }
    }
}
