/*
 * Loads the user's own bookings web page once an OAuth token arrives. The domain, access token and
 * default user ID build the URL. It answers false to canShowTitle and isPortraitLocked, yet still
 * sets a title on resume.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import format.FormatHelper;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class MyBookingsFragment extends BaseOAuthWebFragment {
    @Override
    public final boolean canShowTitle() {
        return false;
    }

    @Override
    public final boolean isPortraitLocked() {
        return false;
    }

    @Override
    public final void onTokenReceived(String token) {
        // Loading happens only when a token is present. A null token leaves the web view
        // unchanged.
        if(token!=null) {
            AppUser defaultUser = AppUser.getDefaultUser();
            String domain=OAuthManager.getOAuthDomain(application);
            // The builder is seeded with the OAuth domain, and the /booking/myBookings query with
            // the token and userID is appended after it.
            String url = FormatHelper.appendFormatted("/booking/myBookings?access_token=%s&userID=%d",new Object[] { token, defaultUser.userID }, new StringBuilder().append(domain));
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the title is set again whenever the fragment comes back.
        this.setTitle(R.string.booking_menu_my_bookings);
    }
}
