/*
 * Once an OAuth token arrives, loads the attendance special-day web page for the default user into
 * the web view. The URL comes from ListStringHelper.formatUrl, which is given the template, the
 * token and user ID, and a builder seeded with the OAuth domain.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import app.wiring.ListStringHelper;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class AttendanceSpecialDayFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // No page is requested when the token is null.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = ListStringHelper.formatUrl("/attendance/specialDay?access_token=%s&userID=%d",
                    new Object[]{token, user.userID},
                    new StringBuilder().append(OAuthManager.getOAuthDomain(application)));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_all_special_day);
    }
}
