package app.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.security.MessageDigest;
import java.util.Collections;

/**
 * Kind 0 runs on the overlay's executor: it downloads the session's picture from window.php
 * (op=media), checks its SHA-256 against the state, decodes it and hands it to PhotoSwapTask on
 * the main thread. A failed download releases pendingId after 5 s so that the next state poll
 * fetches it again. Kind 1 runs once the picture is shown and acknowledges it through enqueue.
 */
public final class AssetBitmapTask implements Runnable {
    public final int kind;
    public final GreetingOverlay overlay;
    public final String key;
    public final String sessionId;
    public final int sequence;
    public final Integer mediaId;
    public final String sha256;

    public AssetBitmapTask(GreetingOverlay overlay, String sessionId, Integer mediaId, String sha256, String key, int sequence) {
        this(overlay, key, sessionId, sequence, mediaId, sha256, 0);
    }

    public AssetBitmapTask(GreetingOverlay overlay, String key, String sessionId, int sequence, Integer mediaId, String sha256, int kind) {
        this.kind = kind;
        this.overlay = overlay;
        this.key = key;
        this.sessionId = sessionId;
        this.sequence = sequence;
        this.mediaId = mediaId;
        this.sha256 = sha256;
    }

    @Override
    public final void run() {
        GreetingOverlay overlay = this.overlay;
        if (overlay.destroyed) {
            return;
        }
        if (this.kind != 0) {
            overlay.enqueue(this.sessionId, this.sequence, this.mediaId, this.sha256, this.key);
            return;
        }
        Bitmap bitmap = null;
        try {
            String url = overlay.buildWindowUrl() + "?op=media&v=373&session=" + Uri.encode(this.sessionId)
                    + "&sequence=" + this.sequence + "&media_id=" + this.mediaId;
            FetchResponse response = new HttpFetcher().fetch(url, Collections.singletonMap("X-Noviera-Token", overlay.token));
            if (response.status == 200 && this.sha256.equals(hex(MessageDigest.getInstance("SHA-256").digest(response.body)))) {
                bitmap = BitmapFactory.decodeByteArray(response.body, 0, response.body.length);
            }
        } catch (Exception ignored) {
        }
        if (bitmap == null) {
            overlay.handler.postDelayed(new DelayedAction(overlay, this.key, 0), 5000L);
            return;
        }
        overlay.handler.post(new PhotoSwapTask(overlay, this.key, this.sessionId, this.sequence, this.mediaId, bitmap, this.sha256));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            text.append(String.format("%02x", value));
        }
        return text.toString();
    }
}
