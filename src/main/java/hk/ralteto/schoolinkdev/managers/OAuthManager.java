package hk.ralteto.schoolinkdev.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Fetches a client-credentials token; the listener always gets a call on the UI thread, with the
 * token or null.
 */
public class OAuthManager {
    public static void requestAccessToken(Activity activity, OAuthListener listener) {
        String str2 = APIHelper.getApiDomain(activity);
        // Called for its side effect so the shared client exists before getHttpClient is read.
        APIHttpClient.getInstance();
        OkHttpClient httpClient = APIHttpClient.getHttpClient();
        // Basic auth uses the API domain as the user and its SHA-1 hex as the password.
        String credential = Credentials.basic(str2, APIHelper.sha1Hex(str2));
        FormBody.Builder formBody = new FormBody.Builder()
                .add("grant_type", "client_credentials");

        Request request = new Request.Builder()
                .url(getOAuthDomain(activity) + "/oauth/token")
                .addHeader("Authorization", credential)
                .post(formBody.build())
                .build();

        httpClient.newCall(request).enqueue(APIHttpClient.okStringCallback(new OAuthManager$1(activity, listener)));
    }

    /**
     * Returns null when the manifest has no metadata bundle or the package lookup fails;
     * requestAccessToken would then build a URL starting with "null".
     */
    public static String getOAuthDomain(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                String str = "https://" + bundle.getString("OAUTH_DOMAIN");
                // zh_TW gets "/zh_tw", zh_CN gets "/zh_cn", other Chinese locales get no suffix,
                // and every non-Chinese language gets "/en".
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
        return null;
    }

    public interface OAuthListener {
        void onTokenReceived(String cToken);
    }
}
