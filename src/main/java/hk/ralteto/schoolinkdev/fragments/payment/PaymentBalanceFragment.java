/*
 * Shows the payment history web page for the user whose ID comes in the fragment arguments under
 * "userID", loaded once an OAuth token is received.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PaymentBalanceFragment extends BaseOAuthWebFragment {

	public AppUser user;
	
	@Override
	public final void onResume() {
		super.onResume();
		setTitle(R.string.menu_account_balance);
	}

	@Override
	public final void onTokenReceived(String token) {
		if (token != null) {
			// The user is looked up from the arguments rather than taken as the default, so
			// PaymentMainFragment can open this page for a related user.
			user = AppUser.findUser(getArguments().getInt("userID"));
			
			String url = String.format(OAuthManager.getOAuthDomain(application) + "/payment/history?access_token=%s&userID=%d", token, user.userID);
			
			webView.loadUrl(url);
		}
	}
	
	@Override
	public final boolean canShowTitle() {
		return false;
	}

}
