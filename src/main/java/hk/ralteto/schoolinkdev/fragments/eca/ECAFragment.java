package hk.ralteto.schoolinkdev.fragments.eca;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The extra-curricular activities (ECA) module: the school's web page /eca/index, opened with the
 * OAuth token and the signed-in user's ID.
 */
public class ECAFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // With a null token the web view is left unloaded.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // The userID is always the default (signed-in) user's.
            webView.loadUrl(OAuthManager.getOAuthDomain(application) + String.format("/eca/index?access_token=%s&userID=%d", token, user.userID));
        }
    }
}
