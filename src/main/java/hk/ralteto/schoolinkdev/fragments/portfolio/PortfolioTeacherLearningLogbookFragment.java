/*
 * Once the inherited OAuth flow delivers a token, loads the teacher learning logbook page from the
 * OAuth domain with the token and the default user's ID in the query. A null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PortfolioTeacherLearningLogbookFragment extends BaseOAuthWebFragment {
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser appUser = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthDomain(application) + String.format("/portfolio/teacherLearningLogbook?access_token=%s&userID=%d", token, appUser.userID);
            webView.loadUrl(url);
        }
    }
}
