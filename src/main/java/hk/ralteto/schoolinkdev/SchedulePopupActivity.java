/*
 * Opens a non-cancelable dialog showing the substitution schedule page for the ID passed in the
 * intent. onCreate checks the ID and requests an access token. onTokenReceived hands the token to
 * ShowDialogRunnable on the main thread, which builds the dialog and loads the page with the token
 * in its URL. Confirming runs a script in the page and finishes the activity, and dismissing the
 * dialog finishes it too.
 */
package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

// Shows the substitution schedule in a dialog
public class SchedulePopupActivity extends Activity implements OAuthManager.OAuthListener {

    public Dialog dialog;
    public WebView webView;
    public int substituteScheduleId;

    @Override
    public void onTokenReceived(final String accessToken) {
        runOnUiThread(new ShowDialogRunnable(this, accessToken));
    }

    @Override
    public void attachBaseContext(Context base) {
        // The base context goes through MyContextWrapper.wrap before the activity attaches to it,
        // so resources and services looked up later come from the wrapped context.
        super.attachBaseContext(MyContextWrapper.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);

        // Get parameters
        Intent intent = getIntent();
        // A missing extra reads as 0. The activity then finishes without requesting a token or
        // showing anything.
        substituteScheduleId = intent.getIntExtra("substituteScheduleID", 0);
        if (substituteScheduleId != 0) {
            OAuthManager.requestAccessToken(this, this);
        }
        else {
            finish();
        }
    }

    static class ShowDialogRunnable implements Runnable {
        public final SchedulePopupActivity activity;
        public final String accessToken;

        public ShowDialogRunnable(SchedulePopupActivity activity, String accessToken) {
            this.activity = activity;
            this.accessToken = accessToken;
        }

        @Override
        public final void run() {
            activity.dialog = new Dialog(activity);
            activity.dialog.setCancelable(false);
            activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.dialog.setContentView(R.layout.dialog_schedule);
            RelativeLayout layout = (RelativeLayout) activity.dialog.findViewById(R.id.layout);
            layout.setBackgroundColor(UIHelpers.getTopBarColor(activity.getApplicationContext()));
            activity.webView = (WebView) activity.dialog.findViewById(R.id.webView);
            activity.webView.getSettings().setJavaScriptEnabled(true);
            Button confirmButton = (Button) activity.dialog.findViewById(R.id.confirmButton);
            confirmButton.setOnClickListener(new ConfirmClickListener(this));
            activity.dialog.setOnDismissListener(new FinishOnDismissListener(this));
            activity.dialog.show();
            String domain = OAuthManager.getOAuthDomain(activity.getApplicationContext());
            // Example: ID 7 and token abc load domain +
            // /schedule/viewSubstitution/7?access_token=abc.
            String url = String.format(domain + "/schedule/viewSubstitution/%d?access_token=%s", activity.substituteScheduleId, accessToken);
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
            // JavaScript is enabled when the dialog is built, so the page's substituteAck() can
            // run. The result callback is null, so the activity finishes without waiting for the
            // script's result.
            task.activity.webView.evaluateJavascript("substituteAck();", null);
            task.activity.finish();
        }
    }

    static class FinishOnDismissListener implements DialogInterface.OnDismissListener {
        public final ShowDialogRunnable task;

        public FinishOnDismissListener(ShowDialogRunnable task) {
            this.task = task;
        }

        @Override
        public final void onDismiss(DialogInterface dialogInterface) {
            // Any dismissal closes the whole activity, since the activity only hosts this dialog
            // over its background layout.
            task.activity.finish();
        }
    }
}
