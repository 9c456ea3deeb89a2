/*
 * Shows a side-menu page in a web view, taking the menu from the fragment arguments under "menu"
 * and building the address with its getApiUrl. External-URL menus switch OAuth off before the
 * superclass's onViewCreated runs, and their page then loads directly in onActivityCreated. Other
 * menus load only when onTokenReceived gets a token, with the OAuth domain prefixed.
 */
package hk.ralteto.schoolinkdev.fragments.webview;

import android.os.Bundle;
import android.view.View;

import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;

public class CustomMenuPageFragment extends CommonPaymentFragment {

	public static final int DEFAULT_MENU_ID = 0;
	
	public MobileSideMenu sideMenu;

    @Override
    public final void onTokenReceived(String token) {
        // A null token loads nothing, as in the other OAuth pages, rather than "access_token=null".
        if (token == null) {
            return;
        }
        AppUser user = AppUser.getDefaultUser();
        String url = OAuthManager.getOAuthDomain(application)+sideMenu.getApiUrl(token, user);
        webView.loadUrl(url);
    }

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        if (!oauthEnabled) {
            AppUser user = AppUser.getDefaultUser();
            // Without OAuth the menu's URL is loaded as returned, with a null token and no domain
            // prefix.
            String url = sideMenu.getApiUrl(null, user);
            webView.loadUrl(url);
        }
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {

		// onViewCreated runs before onActivityCreated, so sideMenu is set before it is read there;
		// without arguments or a "menu" entry it stays null.
		if(getArguments() != null)
			sideMenu = (MobileSideMenu) getArguments().getSerializable("menu");

		if(sideMenu != null && sideMenu.isExternalURL())
			oauthEnabled = false;

		super.onViewCreated(view, savedInstanceState);
	}
}
