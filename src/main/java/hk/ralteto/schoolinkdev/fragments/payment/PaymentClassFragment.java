/*
 * Shows the class payment web page for the default user once an OAuth token is received; the title
 * is set on every resume and canShowTitle returns false.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PaymentClassFragment extends BaseOAuthWebFragment {

	@Override
	public final void onResume() {
		super.onResume();
		setTitle(R.string.menu_account_balance);
	}

	@Override
	public final void onTokenReceived(String token) {
		if (token != null) {
			// Unlike PaymentBalanceFragment, no arguments are read: the user is the default one.
			AppUser user = AppUser.getDefaultUser();
			
			String url = String.format(OAuthManager.getOAuthDomain(application) + "/payment/class?access_token=%s&userID=%d", token, user.userID);
			
			webView.loadUrl(url);
		}
	}

	@Override
	public final boolean canShowTitle() {
		return false;
	}
}
