/*
 * Fetches an OAuth access token with the client-credentials grant and delivers it, or null, to an
 * OAuthListener on the activity's UI thread. requestAccessToken posts to the OAuth domain read
 * from manifest metadata and authenticates with HTTP Basic credentials built from the API domain.
 * TokenResponseCallback receives the raw string reply and wraps the result in TokenDelivery, a
 * Runnable posted with runOnUiThread. Each request carries its own activity and listener, and no
 * state is kept between requests.
 */
package hk.ralteto.schoolinkdev.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OAuthManager {
    public static void requestAccessToken(Activity activity, OAuthListener listener) {
        String str2 = APIHelper.getApiDomain(activity);
        APIHttpClient.getInstance();
        OkHttpClient httpClient = APIHttpClient.getHttpClient();
        // The user name is the API domain and the password is the value APIHelper.sha1Hex derives
        // from it; Credentials.basic encodes the pair as a Basic Authorization header value.
        String credential = Credentials.basic(str2, APIHelper.sha1Hex(str2));
        FormBody.Builder formBody = new FormBody.Builder()
                .add("grant_type", "client_credentials");

        Request request = new Request.Builder()
                .url(getOAuthDomain(activity) + "/oauth/token")
                .addHeader("Authorization", credential)
                .post(formBody.build())
                .build();

        // okStringCallback hands the body to TokenResponseCallback as a String rather than parsed
        // JSON, so the callback parses it itself.
        httpClient.newCall(request).enqueue(APIHttpClient.okStringCallback(new TokenResponseCallback(activity, listener)));
    }

    public static String getOAuthDomain(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                String str = "https://" + bundle.getString("OAUTH_DOMAIN");
                if (Locale.getDefault().getLanguage().contains("zh")) {
                    if (Locale.getDefault().getCountry().equals("TW")) {
                        return str + "/zh_tw";
                    } else if (Locale.getDefault().getCountry().equals("CN")) {
                        return str + "/zh_cn";
                    } else {
                        return str;
                    }
                }
                else {
                    return str + "/en";
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when the package lookup fails or the manifest has no metadata bundle.
        return null;
    }

    public interface OAuthListener {
        void onTokenReceived(String cToken);
    }

    static class TokenResponseCallback implements APIHttpClient.FutureCallback {
        public final Activity activity;
        public final OAuthManager.OAuthListener listener;

        public TokenResponseCallback(Activity activity, OAuthManager.OAuthListener oAuthListener) {
            this.activity = activity;
            this.listener = oAuthListener;
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onException(int i, Exception exc) {
            exc.printStackTrace();
            this.activity.runOnUiThread(new TokenDelivery(this.listener, (String) null));
        }

        @Override // hk.ralteto.schoolinkdev.network.APIHttpClient.FutureCallback
        public final void onGetData(int i, Object obj) {
            String str = (String) obj;
            // Only a 200 reply is parsed, and the token comes from its access_token member.
            if (i == 200) {
                JsonObject json = APIHttpClient.parseForJsonObject(str);
                this.activity.runOnUiThread(new TokenDelivery(this.listener, json.get("access_token").getAsString()));
                return;
            }
            // Any other code delivers null, the same value onException delivers, so a listener
            // must treat null as failure.
            this.activity.runOnUiThread(new TokenDelivery(this.listener, (String) null));
        }
    }

    static class TokenDelivery implements Runnable {
        public final OAuthManager.OAuthListener listener;
        public final String token;

        public TokenDelivery(OAuthManager.OAuthListener oAuthListener, String str) {
            this.listener = oAuthListener;
            this.token = str;
        }

        @Override
        public final void run() {
            this.listener.onTokenReceived(this.token);
        }
    }
}
