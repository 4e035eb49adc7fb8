package app.overlay

import android.media.AudioManager

// 0: stored mute flag, 1: music stream muted, 2: mute music stream, else: unmute it
internal class AudioMuteTask(
    private val host: NativeYoutubeRegionSession,
    private val kind: Int,
) : () -> Any {
    /**
     * Stream 3 is the music stream; -100 and 100 are the mute and unmute adjustments; flag 0 shows
     * no volume UI.
     */
    override fun invoke(): Any {
        return when (kind) {
            0 -> host.prefs.getBoolean("region_audio_muted", false)
            1 -> (host.activity.getSystemService("audio") as AudioManager).isStreamMute(3)
            2 -> (host.activity.getSystemService("audio") as AudioManager).adjustStreamVolume(3, -100, 0)
            else -> (host.activity.getSystemService("audio") as AudioManager).adjustStreamVolume(3, 100, 0)
        }
    }
}
