/*
 * Shows an emergency record in a non-cancelable dialog while the ringtone loops, and acknowledges
 * the record when the user confirms. onCreate reads the record ID and asks OAuthManager for an
 * access token. onTokenReceived builds the dialog on the main thread and starts the sound. The
 * confirm button sends an acknowledgement. Its callback retries certain failures, then dismisses
 * the dialog and resets the player, and dismissing the dialog finishes the activity. The nested
 * listeners reach back into the activity's public fields, so dialog, mediaPlayer and user are read
 * by callbacks that run after the steps that set them.
 */
package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.EmergencyManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.Objects;

public class ReceiveEmergencyActivity extends Activity implements OAuthManager.OAuthListener {

    public Dialog dialog;
    public AppUser user;
    public WebView webView;
    public MediaPlayer mediaPlayer;
    /**
     * Retries allowed after a failed acknowledgement. retryCount is shared by the whole chain of
     * callbacks, so with 5 the server gets at most 6 acknowledge calls for one activity.
     */
    public final int maxRetries = 5;
    public int retryCount = 0;
    public int recordId;

    public ReceiveEmergencyActivity() { }

    @Override
    public void onTokenReceived(final String accessToken) {
        // runOnUiThread runs the dialog build at once when already on the main thread and posts it
        // there otherwise, keeping all view work on the main thread.
        runOnUiThread(new ShowDialogRunnable(this, accessToken));

        // Start sound
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(ReceiveEmergencyActivity.this, notification);
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // A zero ring volume skips prepare and start, leaving the player created but silent.
            // Any failure while loading the ringtone is only printed, so the dialog still appears.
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
        // A missing extra reads as 0 and is treated as no record, so the activity closes without
        // requesting a token.
        recordId = intent.getIntExtra("recordID", 0);
        if (recordId != 0) {
            OAuthManager.requestAccessToken(this, this);
        }
        else {
            finish();
        }
    }

    static class ShowDialogRunnable implements Runnable {
        public final ReceiveEmergencyActivity activity;
        public final String accessToken;

        public ShowDialogRunnable(ReceiveEmergencyActivity activity, String accessToken) {
            this.activity = activity;
            this.accessToken = accessToken;
        }

        @Override
        public final void run() {
            activity.dialog = new Dialog(activity);
            // Not cancelable, so back presses and outside taps leave it open; in this class only
            // the acknowledgement callback dismisses it.
            activity.dialog.setCancelable(false);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(R.layout.dialog_emergency);
            RelativeLayout layout = (RelativeLayout) activity.dialog.findViewById(R.id.layout);
            layout.setBackgroundColor(UIHelpers.getTopBarColor(activity.getApplicationContext()));
            activity.webView = (WebView) activity.dialog.findViewById(R.id.webView);
            activity.webView.getSettings().setJavaScriptEnabled(true);
            Button confirmButton = (Button) activity.dialog.findViewById(R.id.confirmButton);
            confirmButton.setOnClickListener(new ConfirmClickListener(this));
            // Dismissing the dialog finishes the activity, which is how both acknowledgement
            // outcomes end the screen.
            activity.dialog.setOnDismissListener(new FinishOnDismissListener(this));
            activity.dialog.show();
            String domain = OAuthManager.getOAuthDomain(activity.getApplicationContext());
            // Example: recordId 42 and token abc give domain +
            // /emergency/view?recordID=42&access_token=abc, so the page gets its credentials from
            // the query string.
            String url = String.format(domain + "/emergency/view?recordID=%d&access_token=%s", activity.recordId, accessToken);
            activity.webView.loadUrl(url);
        }
    }

    static class ConfirmClickListener implements View.OnClickListener {
        public final ShowDialogRunnable task;

        public ConfirmClickListener(ShowDialogRunnable task) {
            this.task = task;
        }

        @Override
        public final void onClick(View view) {
            ReceiveEmergencyActivity activity = task.activity;
            // The user is stored on the activity so that retries in AcknowledgeCallback.onError
            // reuse the same user ID.
            activity.user = AppUser.getDefaultUser();
            System.out.println("userid" + activity.user.userID);
            EmergencyManager.acknowledgeRecord(activity.user.userID, activity.recordId,  new AcknowledgeCallback(activity));
        }
    }

    static class FinishOnDismissListener implements DialogInterface.OnDismissListener {
        public final ShowDialogRunnable task;

        public FinishOnDismissListener(ShowDialogRunnable task) {
            this.task = task;
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface) {
            task.activity.finish();
        }
    }

    static class AcknowledgeCallback implements AppManager.GetJsonCallback {
        public final ReceiveEmergencyActivity activity;

        public AcknowledgeCallback(ReceiveEmergencyActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onError(Exception e) {
            // Only errors whose text contains FailResponseForRequest are retried, each with a
            // fresh callback. retryCount climbs from 0 to 5. Any other error, or the error after
            // the fifth retry, stops the sound and closes the dialog.
            if (e.toString().contains("FailResponseForRequest") && activity.retryCount < activity.maxRetries) {
                activity.retryCount += 1;
                EmergencyManager.acknowledgeRecord(activity.user.userID, activity.recordId, new AcknowledgeCallback(activity));
            }
            else {
                // reset() and not stop(): a silent ringer leaves the player unprepared, where stop() throws.
                activity.mediaPlayer.reset();
                activity.dialog.dismiss();
            }
        }

        @Override
        public void onSuccess(JsonElement result) {
            Objects.toString(result);
            // Success dismisses the dialog, which finishes the activity through the dismiss
            // listener, and resets the looping player.
            activity.dialog.dismiss();
            activity.mediaPlayer.reset();
        }
    }
}
