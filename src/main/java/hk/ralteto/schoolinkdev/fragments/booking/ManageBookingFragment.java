/*
 * Loads the booking management web page once an OAuth token arrives, and sets its title on resume.
 * The domain, access token and default user ID build the URL.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import format.FormatHelper;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ManageBookingFragment extends BaseOAuthWebFragment {

    @Override
    public final boolean isPortraitLocked() {
        // Answers false, overriding the base class's isPortraitLocked for this screen.
        return false;
    }

    @Override
    public final void onTokenReceived(String token) {
        // A null token skips loading entirely.
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            String url = FormatHelper.appendFormatted("/booking/manage?access_token=%s&userID=%d", new Object[]{token, defaultUser.userID}, new StringBuilder().append(OAuthManager.getOAuthDomain(application)));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title comes from a string resource and is set again on each resume.
        this.setTitle(R.string.booking_menu_manage_bookings);
    }
}
