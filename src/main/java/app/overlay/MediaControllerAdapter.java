/*
 * Adapts a framework MediaController to the MediaSessionBridge interface. Most calls forward
 * straight to the controller, and the current PlaybackState is turned into a PlaybackSnapshot
 * through PlayerUtil together with the current elapsedRealtime. A single PlaybackController is
 * created with the adapter and returned by getPlaybackInfo on every call.
 */
package app.overlay;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;

public final class MediaControllerAdapter implements MediaSessionBridge {
   public final MediaController controller;
   public final PlaybackController playbackController;

   public MediaControllerAdapter(MediaController controller) {
      this.controller = controller;
      // Built once with this adapter and mode 0, so every caller shares the same instance.
      this.playbackController = new PlaybackController(this, 0);
   }

   @Override
   public final String getStatusText() {
      // Returns the package name of the app that owns the session.
      return this.controller.getPackageName();
   }

   @Override
   public final Object getMetadata() {
      MediaSession.Token sessionToken = this.controller.getSessionToken();
      Intrinsics.checkNotNullExpressionValue(sessionToken, "getSessionToken(...)");
      // The session token is returned as a plain Object.
      return sessionToken;
   }

   @Override
   public final void registerCallback(MediaController.Callback callback) {
      Intrinsics.checkNotNullParameter(callback, "callback");
      this.controller.unregisterCallback(callback);
   }

   @Override
   public final PlaybackController getPlaybackInfo() {
      return this.playbackController;
   }

   @Override
   public final void setSessionCallback(SessionPlaybackCallback callback, Handler handler) {
      Intrinsics.checkNotNullParameter(handler, "handler");
      // The callback is registered on the controller with the given handler, so its events arrive
      // on that handler's thread.
      this.controller.registerCallback(callback, handler);
   }

   @Override
   public final PlaybackSnapshot getController() {
      PlaybackState playbackState = this.controller.getPlaybackState();
      // When the session has no playback state this returns null rather than a snapshot. Otherwise
      // the state code, actions, position, speed and last update time are boxed and passed to
      // PlayerUtil together with the current elapsedRealtime, so the snapshot can compare the last
      // update against the present.
      return playbackState != null
            ? PlayerUtil.parsePlaybackState(Integer.valueOf(playbackState.getState()), Long.valueOf(playbackState.getActions()),
            Long.valueOf(playbackState.getPosition()), Float.valueOf(playbackState.getPlaybackSpeed()),
            Long.valueOf(playbackState.getLastPositionUpdateTime()), SystemClock.elapsedRealtime()) : null;
   }

   @Override
   public final PlaybackState getPlaybackState() {
      return this.controller.getPlaybackState();
   }
}
