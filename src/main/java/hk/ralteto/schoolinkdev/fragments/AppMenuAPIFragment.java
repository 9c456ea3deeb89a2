package hk.ralteto.schoolinkdev.fragments;

import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;

public class AppMenuAPIFragment extends CommonPaymentFragment {
    @Override
    public void onTokenReceived(String token) {
        AppMenuItems menuItem = (AppMenuItems) getArguments().getSerializable("menuItem");
        // The page loads only with both a token and the "menuItem" argument set by
        // AppMenuFragment. The URL is the OAuth domain followed by the item's API path.
        if (token != null && menuItem != null) {
            AppUser user = AppUser.getDefaultUser();
            String url = OAuthManager.getOAuthDomain(application) + menuItem.getApiUrl(token, user);
            webView.loadUrl(url);
        }
    }
}
