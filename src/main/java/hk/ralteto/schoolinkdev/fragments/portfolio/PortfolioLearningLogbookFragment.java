/*
 * Loads the learning logbook web page for the default user once an OAuth token arrives, with the
 * token and user ID in the query string; a null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PortfolioLearningLogbookFragment extends BaseOAuthWebFragment {
	
	@Override
	public final void onTokenReceived(String token) {
		if (token != null) {
			AppUser user = AppUser.getDefaultUser();
			String url = String.format(OAuthManager.getOAuthDomain(application) + "/portfolio/learningLogbook?access_token=%s&userID=%d", token, user.userID);
			
			webView.loadUrl(url);
		}
	}
}
