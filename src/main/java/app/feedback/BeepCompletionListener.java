package app.feedback;

import android.media.MediaPlayer;

/**
 * Stops and releases the player once playback completes.
 */
public final class BeepCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The player is released after one completion, so each beep needs a new MediaPlayer.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
    }
}
