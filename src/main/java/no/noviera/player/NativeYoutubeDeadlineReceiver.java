package no.noviera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.overlay.PlayerUtil;

/**
 * Receives the alarm armed for a YouTube handoff deadline (action
 * no.acme.player.NATIVE_YOUTUBE_DEADLINE) and brings the player to the front, where the deadline
 * paths of the handoff and the region session run, also after the player's process had died.
 */
public class NativeYoutubeDeadlineReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long deadline = PlayerUtil.deadlineAt;
        // A deadline still ahead (the alarm came early) is left to the running player.
        if (deadline != 0L && SystemClock.elapsedRealtime() < deadline) {
            return;
        }
        context.startActivity(new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("start_reason", "native_youtube_deadline"));
    }
}
