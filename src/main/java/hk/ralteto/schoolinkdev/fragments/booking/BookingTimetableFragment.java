/*
 * Opens the booking timetable web page once the base OAuth fragment supplies an access token. The
 * token and the default user's ID go in the query string.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import format.FormatHelper;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class BookingTimetableFragment extends BaseOAuthWebFragment {

    @Override
    public final void onTokenReceived(String token) {
        // When no token arrives, nothing is loaded and the web view keeps whatever it had.
        if (token != null) {
            String domain = OAuthManager.getOAuthDomain(application);
            AppUser defaultUser = AppUser.getDefaultUser();
            // The formatted path is appended to a builder that already holds the OAuth domain, so
            // the result is the domain followed by /booking/timetable?access_token=...&userID=....
            String url = FormatHelper.appendFormatted("/booking/timetable?access_token=%s&userID=%d", new Object[]{token, defaultUser.userID}, new StringBuilder().append(domain));
            webView.loadUrl(url);
        }
    }
}
