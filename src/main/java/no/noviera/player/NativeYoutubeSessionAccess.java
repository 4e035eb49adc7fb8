package no.noviera.player;

import android.service.notification.NotificationListenerService;

/**
 * Notification listener whose granted access lets the player read the YouTube app's media
 * session (MediaSessionManager.getActiveSessions) without MEDIA_CONTENT_CONTROL.
 */
public class NativeYoutubeSessionAccess extends NotificationListenerService {
    public static volatile boolean connected;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        connected = true;
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
        super.onListenerDisconnected();
    }
}
