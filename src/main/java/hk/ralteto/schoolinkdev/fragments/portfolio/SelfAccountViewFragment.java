/*
 * Once a token arrives, reads the login and viewed user IDs from the arguments and loads the
 * description page, passing both IDs and the token. canShowTitle returns false, but onResume still
 * sets a title from a string resource.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.BaseBundle;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class SelfAccountViewFragment extends BaseOAuthWebFragment {
    public int loginUserId;
    public int viewUserId;

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {

            BaseBundle args = getArguments();
            // Without arguments, both fields keep their earlier values, which are 0 on the first
            // call.
            if (args != null) {
                loginUserId = args.getInt("loginUserID");
                viewUserId = args.getInt("viewUserID");
            }

            // userID carries the logged-in user and studentUserID the user being viewed.
            String url = OAuthManager.getOAuthDomain(application) + String.format("/portfolio/description?userID=%d&studentUserID=%d&access_token=%s", loginUserId, viewUserId, token);
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean canShowTitle() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_self_account_chi);

    }
}
