package hk.ralteto.schoolinkdev.fragments.schedule;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The schedule module (the teacher's schedule and substitutions): the school's web page
 * /schedule/index, opened with the OAuth token and the signed-in user's ID.
 */
public class ScheduleMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // A null token leaves the page unloaded. The token and the user's ID are put straight
            // into the query.
            webView.loadUrl(OAuthManager.getOAuthDomain(application) + String.format("/schedule/index?access_token=%s&userID=%d", token, user.userID));
        }
    }
}
