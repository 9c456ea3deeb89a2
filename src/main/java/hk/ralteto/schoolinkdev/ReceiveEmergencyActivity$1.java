package hk.ralteto.schoolinkdev;

import android.app.Dialog;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

class ReceiveEmergencyActivity$1 implements Runnable {
    public final ReceiveEmergencyActivity activity;
    public final String accessToken;

    public ReceiveEmergencyActivity$1(ReceiveEmergencyActivity activity, String accessToken) {
        this.activity = activity;
        this.accessToken = accessToken;
    }

    @Override
    public final void run() {
        activity.dialog = new Dialog(activity);
        activity.dialog.setCancelable(false);
        activity.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.dialog.setContentView(R.layout.dialog_emergency);
        RelativeLayout layout = (RelativeLayout) activity.dialog.findViewById(R.id.layout);
        layout.setBackgroundColor(UIHelpers.getTopBarColor(activity.getApplicationContext()));
        activity.webView = (WebView) activity.dialog.findViewById(R.id.webView);
        activity.webView.getSettings().setJavaScriptEnabled(true);
        Button confirmButton = (Button) activity.dialog.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new ReceiveEmergencyActivity$1$1(this));
        activity.dialog.setOnDismissListener(new ReceiveEmergencyActivity$1$2(this));
        activity.dialog.show();
        String domain = OAuthManager.getOAuthDomain(activity.getApplicationContext());
        String url = String.format(domain + "/emergency/view?recordID=%d&access_token=%s", activity.recordId, accessToken);
        activity.webView.loadUrl(url);
    }
}
