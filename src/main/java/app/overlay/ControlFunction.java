/*
 * Serves as a one-argument callback whose action is chosen by kind. Kind 0 takes a Boolean and
 * stores the region audio mute flag in the owner's preferences. Any other kind forwards a KeyEvent
 * to the owner's activity and returns whether it was handled.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ControlFunction extends Lambda implements Function1 {
    public final int kind;
    public final NativeYoutubeRegionSession owner;

    public ControlFunction(NativeYoutubeRegionSession owner, int kind) {
        super(1);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object p1) {
        int i = this.kind;
        NativeYoutubeRegionSession nativeYoutubeRegionSession = this.owner;
        switch (i) {
            case 0:
                boolean muted = ((Boolean) p1).booleanValue();
                SharedPreferences.Editor editor = nativeYoutubeRegionSession.prefs.edit();
                if (muted) {
                    editor.putBoolean("region_audio_muted", true);
                } else {
                    // Unmuting removes the key rather than storing false; commit writes
                    // synchronously and its boolean result is returned.
                    editor.remove("region_audio_muted");
                }
                return editor.commit();
            default:
                KeyEvent e = (KeyEvent) p1;
                Intrinsics.checkNotNullParameter(e, "e");
                return nativeYoutubeRegionSession.activity.dispatchKeyEvent(e);
        }
    }
}
