/*
 * Treats any playback error as final: logs both error codes, stops, resets and releases the
 * player, and returns true to mark the error as handled.
 */
package app.feedback;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Logs a failed beep and releases the player.
 */
public final class BeepErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        Log.w("BeepManager", "Failed to beep " + i + ", " + i1);
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        return true;
    }
}
