/*
 * Loads the course activity menu into the fragment's web view once an OAuth access token arrives,
 * and sets the screen title on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class CourseActivityAttendanceFragment extends BaseOAuthWebFragment {
    @Override
    public final void onTokenReceived(String access_token) {

        if (access_token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            String baseDomain = OAuthManager.getOAuthDomain(application);
            // The path goes after the OAuth domain, with the token and the default user's ID as
            // query values. A null token loads nothing.
            String url = String.format("/courseActivity/mainMenu?access_token=%s&userID=%d", access_token, defaultUser.userID);
            webView.loadUrl(baseDomain + url);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.course_activities);
    }
}
