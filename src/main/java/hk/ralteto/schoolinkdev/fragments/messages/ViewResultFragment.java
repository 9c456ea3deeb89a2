package hk.ralteto.schoolinkdev.fragments.messages;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.Locale;

/**
 * The replies to the message of the "messageID" argument, as the school's web page shows them to
 * a user who may view the message's status. The other views of a message's replies are the same
 * page under their own path.
 */
public class ViewResultFragment extends BaseOAuthWebFragment {

    /**
     * Subclasses change only this path. onTokenReceived is final, so every view gets the same
     * token, user and message query.
     */
    public String getPagePath() {
        return "/message/viewResult";
    }

    @Override
    public final void onTokenReceived(String token) {
        if (token != null) {
            // Bundle.getInt gives 0 when "messageID" is missing, so the page is then asked for
            // message 0.
            webView.loadUrl(OAuthManager.getOAuthDomain(application) + String.format(Locale.US, "%s?access_token=%s&userID=%d&messageID=%d",
                    getPagePath(), token, AppUser.getDefaultUser().userID, getArguments().getInt("messageID")));
        }
    }
}
