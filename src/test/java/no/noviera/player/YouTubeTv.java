package no.noviera.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the YouTube TV app (com.google.android.youtube.tv, whose Watch activity TestServer.provision installs) on the host:
 * opened for a video, it plays it from the link's start time and publishes a media session of its package with play and pause
 * actions, the one session the system lists for the app. It is the session's side of the controller the player gets: a pause or play
 * sent to it stops or runs its player, and the session tells its new state a moment later, as the app's player does. When the system
 * force-stops the app (ForceStop, which the start and the tests name in their Config), its session ends with it.
 */
final class YouTubeTv extends ISessionController.Default {
    static final String PACKAGE = "com.google.android.youtube.tv";
    private MediaController controller;
    /** The player: at [position] ms of the video at elapsed time [since], running at [speed]. */
    private long position;
    private long since;
    private float speed;

    /** The system's part when the app starts [intent]: when it opens the YouTube TV app, the app plays its video. */
    static void open(Context context, Intent intent) {
        ResolveInfo app = context.getPackageManager().resolveActivity(intent, 0);
        if (app == null || !PACKAGE.equals(app.activityInfo.packageName)) return;
        YouTubeTv session = new YouTubeTv();
        session.controller = new MediaController(context, new MediaSession.Token(Process.myUid(), session));
        shadowOf(session.controller).setPackageName(PACKAGE);
        String start = intent.getData().getQueryParameter("t");
        session.position = start == null ? 0 : Long.parseLong(start) * 1000;
        session.since = SystemClock.elapsedRealtime();
        session.run(1f);
        MediaSessionManager sessions = context.getSystemService(MediaSessionManager.class);
        shadowOf(sessions).clearControllers();
        shadowOf(sessions).addController(session.controller);
    }

    @Override
    public void play(String caller) {
        run(1f);
    }

    @Override
    public void pause(String caller) {
        run(0f);
    }

    /** The player runs at [newSpeed] from now on; the session tells its state half a second later. */
    private void run(float newSpeed) {
        long now = SystemClock.elapsedRealtime();
        position += (long) ((now - since) * speed);
        since = now;
        speed = newSpeed;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            long at = SystemClock.elapsedRealtime();
            shadowOf(controller).executeOnPlaybackStateChanged(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE)
                    .setState(speed > 0 ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position + (long) ((at - since) * speed), speed, at)
                    .build());
        }, 500);
    }

    /** The system's part when it force-stops a package: Robolectric only records it; the YouTube TV app's session ends too. */
    @Implements(ActivityManager.class)
    public static class ForceStop extends ShadowActivityManager {
        @Implementation
        @Override
        protected void forceStopPackage(String packageName) {
            super.forceStopPackage(packageName);
            if (!PACKAGE.equals(packageName)) return;
            MediaSessionManager sessions = RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class);
            List<MediaController> left = new ArrayList<>(sessions.getActiveSessions(null));
            left.removeIf(c -> PACKAGE.equals(c.getPackageName()));
            shadowOf(sessions).clearControllers();
            left.forEach(shadowOf(sessions)::addController);
        }
    }
}
