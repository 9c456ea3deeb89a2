/*
 * Once the inherited OAuth flow delivers a token, loads the teacher approval page from the OAuth
 * domain, passing the token and the default user's ID as query parameters. A null token loads
 * nothing.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PortfolioTeacherApprovalFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser appUser = AppUser.getDefaultUser();

            String url = OAuthManager.getOAuthDomain(application) + String.format("/portfolio/teacherApproval?access_token=%s&userID=%d", token, appUser.userID);
            webView.loadUrl(url);
        }
    }
}
