/*
 * Loads the user-comments web form for the default user once an OAuth access token arrives.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class UserCommentsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String access_token) {
        // A null token leaves the web view unchanged; otherwise the token and the user id become
        // query parameters.
        if (access_token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            String domain = OAuthManager.getOAuthDomain(application);
            String url = domain + String.format("/userComments/form?access_token=%s&userID=%d", access_token, defaultUser.userID);
            webView.loadUrl(url);
        }
    }

}
