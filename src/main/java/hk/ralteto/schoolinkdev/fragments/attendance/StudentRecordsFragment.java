package hk.ralteto.schoolinkdev.fragments.attendance;

import app.wiring.ListStringHelper;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StudentRecordsFragment extends BaseOAuthWebFragment {

    /**
     * Builds the URL from the template, the token, two user IDs and the OAuth domain, and loads it
     * into the web view. A null token loads nothing.
     */
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser mainUser = AppUser.getDefaultUser();
            // The student comes from the studentUserID argument, which the caller must set. The
            // URL carries the default user's ID as userID and this student's ID as studentUserID.
            AppUser user = AppUser.findUser(getArguments().getInt("studentUserID"));
            String url = ListStringHelper.formatUrl("/attendance/studentRecords?access_token=%s&userID=%d&studentUserID=%d",
                    new Object[]{token, mainUser.userID, user.userID},
                    new StringBuilder().append(OAuthManager.getOAuthDomain(application)));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is reset each time the fragment resumes.
        setTitle(R.string.attendance_menu_check_records);
    }
}
