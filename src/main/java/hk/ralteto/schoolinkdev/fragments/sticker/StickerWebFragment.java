package hk.ralteto.schoolinkdev.fragments.sticker;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class StickerWebFragment extends BaseOAuthWebFragment {

    @Override
    public final void onTokenReceived(String token) {
        // A null token means no token arrived, so the page is not loaded rather than built with
        // "null" in the query.
        if (token == null) {
            return;
        }

        AppUser user = AppUser.getDefaultUser();

        // The token goes into the query unencoded; the user ID is formatted with %d, so userID
        // must be an integer type.
        String url = OAuthManager.getOAuthDomain(application)+String.format("/sticker/index?access_token=%s&defaultUserID=%d", token, user.userID);
        webView.loadUrl(url);
    }
}
