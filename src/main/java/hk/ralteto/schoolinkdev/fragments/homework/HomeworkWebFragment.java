/*
 * When an OAuth token arrives, loads the homework page for the user whose ID came in the "userID"
 * argument. The URL also carries the default user's ID and the token.
 */
package hk.ralteto.schoolinkdev.fragments.homework;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class HomeworkWebFragment extends BaseOAuthWebFragment {

    @Override
    public final void onTokenReceived(String accessToken) {
        if (accessToken != null) {
            Bundle bundle = getArguments();
            // HomeworkMainFragment always sets this argument. Bundle.getInt returns 0 if the key
            // is absent.
            int userID = bundle.getInt("userID");
            AppUser user = AppUser.findUser(userID);

            AppUser defaultUser = AppUser.getDefaultUser();

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(OAuthManager.getOAuthDomain(application));
            // For example, user 7, default user 3 and token "t" give
            // "/homework/index?userID=7&defaultUserID=3&access_token=t".
            urlBuilder.append(String.format("/homework/index?userID=%d&defaultUserID=%s&access_token=%s", user.userID, defaultUser.userID, accessToken));

            webView.loadUrl(urlBuilder.toString());
        }
    }
}
