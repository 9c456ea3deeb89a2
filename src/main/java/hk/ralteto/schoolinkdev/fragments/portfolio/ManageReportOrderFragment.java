/*
 * Once an OAuth token arrives, loads the web page for reordering portfolio report sections,
 * passing the token and the logged-in and viewed user IDs taken from the arguments.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.BaseBundle;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class ManageReportOrderFragment extends BaseOAuthWebFragment {

	public int loginUserId;
	public int viewUserId;
	
	@Override
	public final void onTokenReceived(String token) {
		if (token != null) {
			BaseBundle b = getArguments();
			// Without arguments, both fields keep their earlier values, which are 0 on a new
			// instance.
			if (b != null) {
				loginUserId = b.getInt("loginUserID");
				viewUserId = b.getInt("viewUserID");
			}
			
			// loginUserId fills defaultUserID and viewUserId fills userID.
			String url = String.format(OAuthManager.getOAuthDomain(application) + "/portfolio/reorderReportSections?defaultUserID=%d&userID=%d&access_token=%s", loginUserId, viewUserId, token);
			
			webView.loadUrl(url);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		setTitle(R.string.portfolio_manage_report_order);
	}
	
	@Override
	public final boolean canShowTitle() {
		return false;
	}
}
