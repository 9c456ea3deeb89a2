/*
 * Loads the teacher leave web page once an OAuth token arrives, passing the default user's ID and
 * the token as query parameters, and appending the "leaveReactUrl" text from the fragment
 * arguments when any are set.
 */
package hk.ralteto.schoolinkdev.fragments.teacherLeave;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class TeacherLeaveMainFragment extends BaseOAuthWebFragment {

    @Override
    public final void onTokenReceived(String token) {
        if (token == null) {
            return;
        }

        AppUser user = AppUser.getDefaultUser();
        Bundle argument = getArguments();

        // With userID 42 and token "abc" this gives the domain plus
        // "/teacherLeaveReact/index?userID=42&access_token=abc".
        String url = OAuthManager.getOAuthDomain(application)+String.format("/teacherLeaveReact/index?userID=%d&access_token=%s", user.userID, token);

        if (argument != null) {
            // The argument text is appended verbatim, so extra parameters must carry their own "&"
            // separator.
            url = OAuthManager.getOAuthDomain(application)+String.format("/teacherLeaveReact/index?userID=%d&access_token=%s", user.userID, token) + argument.getString("leaveReactUrl");
        }

        webView.loadUrl(url);
    }
}
