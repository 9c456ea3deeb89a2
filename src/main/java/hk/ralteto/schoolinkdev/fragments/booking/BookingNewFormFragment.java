/*
 * When an OAuth token arrives, the new-booking web form is loaded in the web view. The path
 * template, the default user's ID, the token and a builder starting with the OAuth server domain
 * are passed to ListStringHelper.appendFormatted, and the resulting URL is loaded; a null token
 * loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import app.wiring.ListStringHelper;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class BookingNewFormFragment extends BaseOAuthWebFragment {
    /*
       Load the remote form
     */
    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            String strUrl, serverDomain;
            AppUser user;

            user = AppUser.getDefaultUser();
            strUrl = "/bookings/new?userID=%d&access_token=%s";

            serverDomain = OAuthManager.getOAuthDomain(application);

            String url = ListStringHelper.appendFormatted(strUrl, new Object[]{user.userID, token}, new StringBuilder().append(serverDomain));

            webView.loadUrl(url);
        }
    }
}
