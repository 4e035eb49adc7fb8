package app.overlay;

import android.media.MediaPlayer;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final VideoHolder owner;

    public MediaErrorListener(VideoHolder videoHolder) {
        this.owner = videoHolder;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        StringBuilder sb = new StringBuilder();
        String str = "media error ";
        // The message reads "media error <what>/<extra>".
        StringBuilder stringBuilder = sb.append(str).append(i).append("/").append(i2);
        String string = stringBuilder.toString();
        this.owner.onError(string);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // OnCompletionListener.
        return true;
    }
}
