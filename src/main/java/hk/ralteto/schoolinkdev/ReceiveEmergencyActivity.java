package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ReceiveEmergencyActivity extends Activity implements OAuthManager.OAuthListener {

    public Dialog dialog;
    public AppUser user;
    public WebView webView;
    public MediaPlayer mediaPlayer;
    public final int maxRetries = 5;
    public int retryCount = 0;
    public int recordId;

    public ReceiveEmergencyActivity() { }

    @Override
    public void onTokenReceived(final String accessToken) {
        runOnUiThread(new ReceiveEmergencyActivity$1(this, accessToken));

        // Start sound
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(ReceiveEmergencyActivity.this, notification);
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            boolean audioAvailable = manager.getStreamVolume(AudioManager.STREAM_RING) != 0;
            if (audioAvailable) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);

        // Get parameters
        Intent intent = getIntent();
        recordId = intent.getIntExtra("recordID", 0);
        if (recordId != 0) {
            OAuthManager.requestAccessToken(this, this);
        }
        else {
            finish();
        }
    }
}
