/*
 * Once an OAuth token arrives, loads the leave pages into the inherited web view with the token
 * and the default user's ID; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.leave;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Leave Application
 */
public class LeaveApplicationWebFragment extends BaseOAuthWebFragment {
    @Override
    public final void onTokenReceived(String token) {
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            int appUserID = defaultUser.userID;
            // Both IDs hold the same value, so user 42 yields defaultUserID=42&userID=42.
            int defaultAppUserID = appUserID;

            webView.loadUrl(OAuthManager.getOAuthDomain(application) + String.format("/leave/index?access_token=%s&defaultUserID=%d&userID=%d", token, defaultAppUserID, appUserID));
        }
    }
}
