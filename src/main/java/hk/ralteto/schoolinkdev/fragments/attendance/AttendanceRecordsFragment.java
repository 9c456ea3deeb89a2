/*
 * Once the base fragment supplies an OAuth token, loads the class list of student attendance
 * records for the default user into the web view. The request URL is built by
 * ListStringHelper.formatUrl from the path template, the token, the user ID and the OAuth domain.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import app.wiring.ListStringHelper;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class AttendanceRecordsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing, so the web view keeps whatever the base class last showed.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = ListStringHelper.formatUrl("/attendance/studentRecordsClassesList?access_token=%s&userID=%d",
                    new Object[]{token, user.userID},
                    new StringBuilder().append(OAuthManager.getOAuthDomain(application)));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again on each resume.
        setTitle(R.string.attendance_menu_check_records);
    }

}
