package hk.ralteto.schoolinkdev.fragments.attendance;

import app.wiring.ListStringHelper;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * Opens the user-group attendance page for the default user once a token is available.
 */
public class AttendanceUserGroupsFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // Nothing loads while the token is null.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = ListStringHelper.formatUrl("/attendance/userGroupAttendance?access_token=%s&userID=%d",
                    new Object[]{token, user.userID},
                    new StringBuilder().append(OAuthManager.getOAuthDomain(application)));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_all_user_groups);
    }
}
