/*
 * Loads the parenting web page for the default user once an OAuth token arrives, putting the token
 * and that user's ID into the page's query string.
 */
package hk.ralteto.schoolinkdev.fragments.parenting;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ParentingMainFragment extends BaseOAuthWebFragment {

	@Override
	public final void onTokenReceived(String token) {
		// A null token loads nothing, and the web view keeps whatever it showed before.
		if (token != null) {
			AppUser user = AppUser.getDefaultUser();
			
			String url = String.format(OAuthManager.getOAuthDomain(application) + "/parenting/index?access_token=%s&userID=%d", token, user.userID);
			
			webView.loadUrl(url);
		}
	}
}
