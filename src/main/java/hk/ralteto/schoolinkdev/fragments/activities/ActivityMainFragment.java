package hk.ralteto.schoolinkdev.fragments.activities;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The activities module: the school's web page /activity/index, opened with the OAuth token and the
 * signed-in user's ID.
 */
public class ActivityMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // With no token nothing is loaded.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // For token abc and user 42 this loads
            // <domain>/activity/index?access_token=abc&userID=42.
            webView.loadUrl(OAuthManager.getOAuthDomain(application) + String.format("/activity/index?access_token=%s&userID=%d", token, user.userID));
        }
    }
}
