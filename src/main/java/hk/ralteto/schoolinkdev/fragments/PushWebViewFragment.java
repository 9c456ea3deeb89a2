/*
 * Once an OAuth token arrives, opens the "path" argument in the web view on the OAuth domain, with
 * the token and the default user's id added as query parameters.
 */
package hk.ralteto.schoolinkdev.fragments;

import app.wiring.ListStringHelper;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class PushWebViewFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(final String accessToken) {
        final String path = (String)getArguments().getSerializable("path");
        if (accessToken != null && path != null) {
            final String userIDs = "?access_token=%s&defaultUserID=%d&userID=%d";
            final AppUser currentUser = AppUser.getDefaultUser();
            final String parameters = String.format(userIDs, accessToken, currentUser.userID, currentUser.userID);
            final String domain = OAuthManager.getOAuthDomain(application);
            String url;
            // The query must precede any '#' part: "/a#b" becomes the domain, "/a", the query,
            // then "#b"; only the first two split pieces are used.
            if (path.contains("#")) {
                final String[] split = path.split("#");
                url = ListStringHelper.builderOf(domain).append(split[0]).append(parameters).append("#").append(split[1]).toString();
            } else {
                url = ListStringHelper.concat(domain, path, parameters);
            }

            webView.loadUrl(url);
        }
    }
}
