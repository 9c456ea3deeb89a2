package hk.ralteto.schoolinkdev.fragments.messages;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.Locale;

/**
 * Sending a message (side menu): the school's group-message page, where a user whose type may send
 * chooses the message type and the recipients and sends.
 */
public class SendMessageSelectFragment extends BaseOAuthWebFragment {

    @Override
    public final void onTokenReceived(String token) {
        // A null token leaves the page unloaded. Locale.US keeps the user ID in ASCII digits
        // whatever the device language.
        if (token != null) {
            webView.loadUrl(OAuthManager.getOAuthDomain(application) + String.format(Locale.US, "/groupMessage/app?access_token=%s&userID=%d",
                    token, AppUser.getDefaultUser().userID));
        }
    }
}
