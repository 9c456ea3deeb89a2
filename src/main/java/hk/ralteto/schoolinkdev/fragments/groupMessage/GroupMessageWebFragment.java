/*
 * Once an OAuth token arrives, loads the group-message web app for the default user. On every
 * resume it makes the host activity show its tab bar.
 */
package hk.ralteto.schoolinkdev.fragments.groupMessage;

import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class GroupMessageWebFragment extends BaseOAuthWebFragment {

    @Override
    public final void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            AppUser defaultUser = AppUser.getDefaultUser();

            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append(OAuthManager.getOAuthDomain(application));
            // For example, token "t" and userID 5 give
            // "/groupMessage/app?access_token=t&userID=5".
            urlBuilder.append(String.format("/groupMessage/app?access_token=%s&userID=%d", accessToken, defaultUser.userID));
            webView.loadUrl(urlBuilder.toString());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // getActivity is null while the fragment is detached. The cast requires the host to be a
        // BaseActionBarActivity.
        if (getActivity() != null) {
            BaseActionBarActivity activity = (BaseActionBarActivity) getActivity();
            activity.showTab();
        }
    }
}
