/*
 * Lets the user pick a school in an OAuth web page, and handles the choice that page script passes
 * back. selectCustomer saves the chosen customer, its sub-customers and their user types, stores
 * it as the default, and points the application and API client at it. It then replaces this screen
 * with the login, password gate or information screen, depending on the previously stored ID and
 * the customer's login page type.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import org.json.JSONObject;

public class SelectCustomerFragment extends BaseOAuthWebFragment {
    @Override
    public final void onTokenReceived(String token) {
        if (token != null) {
            // The token goes in the query string, ahead of the #/ fragment.
            String urlString = OAuthManager.getOAuthDomain(application) + "/selectCustomer/index?access_token=" + token + "#/";
            webView.loadUrl(urlString);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url) {
        showProgress();
    }

    @Override
    public final void onResume() {
        super.onResume();

        disableSlidingMenu();
    }

    /**
     * Exposed to page script through the WebView bridge; any cast or parse failure is caught at
     * the end, which hides progress and leaves this screen showing.
     */
    @JavascriptInterface
    public void selectCustomer(Object json) {
        try {
            showProgress();
            JSONObject jsonObject = (JSONObject) json;
            JsonObject jsonCustomer = (JsonObject) JsonParser.parseString(jsonObject.toString());
            // Read before the new choice is saved, so it still holds the previous school's ID, or
            // 0 if none is stored.
            int storedCustomerID = PreferenceHelper.getSharedPreferences(application).getInt("customerID", 0);
            CustomerInfo customerInfo = CustomerInfo.saveCustomerInfo(jsonCustomer, 0);

            JsonArray jsonAppUserTypes = jsonCustomer.get("appUserTypes").getAsJsonArray();
            AppUserTypes.handleJSONArray(application, jsonAppUserTypes);

            // Old sub-customers are cleared first so that ones dropped from the reply do not
            // linger.
            CustomerInfo.clearSubCustomers(customerInfo.customerID);
            JsonArray jsonSubCustomers = jsonCustomer.get("subCustomers").getAsJsonArray();
            for (int i=0; i < jsonSubCustomers.size(); i++) {
                JsonObject jsonSubCustomer = jsonSubCustomers.get(i).getAsJsonObject();
                CustomerInfo.saveCustomerInfo(jsonSubCustomer, customerInfo.customerID);
                jsonAppUserTypes = jsonSubCustomer.get("appUserTypes").getAsJsonArray();
                AppUserTypes.handleJSONArray(application, jsonAppUserTypes);
            }

            CustomerInfo.setDefaultCustomerID(getActivity(), customerInfo.customerID);
            application.customerInfo = customerInfo;
            // The app talks to the chosen school's server from its gate or information page on.
            APIHttpClient.init(application);

            hideProgress();

            // On a first start, or after a wrong gate password, no school is stored.
            if (storedCustomerID == customerInfo.customerID) {
                // A school already stored as the default goes straight to login whatever its page
                // type; for example, stored 7 and chosen 7 skips the gate.
                switchFragment(LoginFragment.newInstance(customerInfo));
            } else {
                // Otherwise the page type picks the screen: 0 is login, 1 the password gate and 2
                // the information screen. Any other value leaves this page showing with progress
                // hidden.
                if (customerInfo.loginPageType == 0) {
                    switchFragment(LoginFragment.newInstance(customerInfo));
                } else if (customerInfo.loginPageType == 1) {
                    switchFragment(new PasswordAccessFragment());
                } else if (customerInfo.loginPageType == 2) {
                    switchFragment(new InformationFragment());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
        }
    }
}
