/*
 * After an OAuth token arrives, loads the reset-password page of the OAuth domain in the web view
 * and closes the fragment when the page navigates to a completion URL.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ResetPasswordFragment extends BaseOAuthWebFragment {

    @Override
    public final void onTokenReceived(String accessToken) {
        // With a null token nothing is loaded.
        if (accessToken != null) {

            AppUser user = AppUser.getDefaultUser();

            if (user != null) {
                StringBuilder urlBuilder = new StringBuilder();

                urlBuilder.append(OAuthManager.getOAuthDomain(application));
                // For example, token "abc" and userID 42 give
                // "/resetPassword/index?access_token=abc&userID=42".
                urlBuilder.append(String.format("/resetPassword/index?access_token=%s&userID=%d", accessToken, user.userID));
                webView.loadUrl(urlBuilder.toString());

            } else {
                // Without a default user, the page is opened with only the token.
                String urlString = OAuthManager.getOAuthDomain(application) + "/resetPassword/index?access_token=" + accessToken;
                webView.loadUrl(urlString);
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only this exact URL pops the fragment. Returning false lets the WebView go on loading
        // every URL, this one included.
        if (url.equals("schoolink://completeResetPassword")) {
            popFragment();
        }
        return false;
    }
}
