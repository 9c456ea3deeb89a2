package hk.ralteto.schoolinkdev.managers;

import android.app.Activity;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Converts the raw string reply into a single token delivery, posted to the Activity's UI thread.
 */
class OAuthManager$1 implements APIHttpClient.FutureCallback {
    public final Activity activity;
    public final OAuthManager.OAuthListener listener;

    public OAuthManager$1(Activity activity, OAuthManager.OAuthListener oAuthListener) {
        this.activity = activity;
        this.listener = oAuthListener;
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onException(int i, Exception exc) {
        exc.printStackTrace();
        // Failures are reported as a null token, not an error, so the listener cannot tell them
        // apart from a non-200 reply.
        this.activity.runOnUiThread(new OAuthManager$2(this.listener, (String) null));
    }

    @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
    public final void onGetData(int i, Object obj) {
        String str = (String) obj;
        if (i == 200) {
            // A 200 body without "access_token" throws here, and the listener is then never
            // called.
            JsonObject json = APIHttpClient.parseForJsonObject(str);
            this.activity.runOnUiThread(new OAuthManager$2(this.listener, json.get("access_token").getAsString()));
            return;
        }
        this.activity.runOnUiThread(new OAuthManager$2(this.listener, (String) null));
    }
}
