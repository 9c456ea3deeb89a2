package hk.ralteto.schoolinkdev.fragments.spe;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The SPE module: the school's web page /spe/index, opened with the OAuth token and the signed-in
 * user's ID.
 */
public class SPEFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // A null token leaves the page unloaded. The token and the user's ID are put straight
            // into the query.
            webView.loadUrl(OAuthManager.getOAuthDomain(application) + String.format("/spe/index?access_token=%s&userID=%d", token, user.userID));
        }
    }
}
