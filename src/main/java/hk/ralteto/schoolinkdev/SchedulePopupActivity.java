package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

// Shows the substitution schedule in a dialog
public class SchedulePopupActivity extends Activity implements OAuthManager.OAuthListener {

    public Dialog dialog;
    public WebView webView;
    public int substituteScheduleId;

    @Override
    public void onTokenReceived(final String accessToken) {
        runOnUiThread(new SchedulePopupActivity$1(this, accessToken));
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(MyContextWrapper.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);

        // Get parameters
        Intent intent = getIntent();
        substituteScheduleId = intent.getIntExtra("substituteScheduleID", 0);
        if (substituteScheduleId != 0) {
            OAuthManager.requestAccessToken(this, this);
        }
        else {
            finish();
        }
    }
}
