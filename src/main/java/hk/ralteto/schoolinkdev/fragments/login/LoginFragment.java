/*
 * Shows the chosen school's login form and runs the sign-in chain. login checks the fields,
 * disables the button and points APIHttpClient at the school. It then posts the credentials. On
 * success, it stores the user and fetches the related users, then the app menu items, then the
 * pages. Each step goes on whether or not it succeeded, and the chain ends in land. On an error,
 * the progress indicator is hidden, the button is enabled again and a message is shown.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs a user of the chosen school in (/api/login, the password sent as its md5 hex): the user
 * becomes the default AppUser, its related users and the school's home grid are fetched, and the
 * app lands as goToLanding chooses. A wrong password keeps the screen with the app's message.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    public EditText usernameField;
    public EditText passwordField;
    public Button loginButton;

    /**
     * Only the school's customerID is put in the arguments.
     */
    public static LoginFragment newInstance(CustomerInfo customerInfo) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt("customerID", customerInfo.customerID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        usernameField = view.findViewById(R.id.username);
        passwordField = view.findViewById(R.id.password);
        loginButton = view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);
        view.findViewById(R.id.forgetPasswordButton).setOnClickListener(this);
        view.findViewById(R.id.resetPasswordButton).setOnClickListener(this);
        view.findViewById(R.id.technicalSupportButton).setOnClickListener(this);
        // Styles the login button through UIHelpers.
        UIHelpers.setButtonStyle(loginButton, getContext());

        // Without stored customer info, the default title, background and logo from the layout
        // stay.
        CustomerInfo customerInfo = application.getCustomerInfo();
        if (customerInfo != null) {
            ((TextView) view.findViewById(R.id.loginTitle)).setText(customerInfo.getName());
            ((ScrollView) view.findViewById(R.id.loginContainer)).setBackgroundColor(UIHelpers.getColorFromString(customerInfo.loginPageColor));
            // A logo is loaded only when customerLogo is non-null and non-empty.
            if (customerInfo.customerLogo != null && !customerInfo.customerLogo.isEmpty()) {
                ImageLoader.getInstance().displayImage(CloudFrontHelper.getCloudFrontUrl(getActivity(), customerInfo.customerLogo),
                        (ImageView) view.findViewById(R.id.schoolLogo));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CustomerInfo customerInfo = application.getCustomerInfo();
        setTitle(customerInfo != null ? customerInfo.getName() : getString(R.string.app_name));
        // No user is signed in yet, so the side menu and the tab bar are kept away.
        disableSlidingMenu();
        hideTab();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.loginButton) {
            // The username is trimmed, but the password is sent as typed, so its spaces count.
            login(usernameField.getText().toString().trim(), passwordField.getText().toString());
        } else if (id == R.id.forgetPasswordButton) {
            pushFragment(new ForgetPasswordFragment());
        } else if (id == R.id.technicalSupportButton) {
            pushFragment(new TechnicalSupportFragment());
        } else if (id == R.id.resetPasswordButton) {
            pushFragment(new ResetPasswordFragment());
        }
    }

    public void login(String username, String password) {
        // Stops before any network call, and the button stays enabled.
        if (username.isEmpty() || password.isEmpty()) {
            UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_empty_message, null);
            return;
        }
        // Disabled so that a second tap cannot send a second login; only the error path enables it
        // again.
        loginButton.setEnabled(false);
        showProgress();
        // The school chosen last decides the server the app talks to.
        APIHttpClient.init(application);
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        // Only the md5 hex of the password is sent.
        params.put("password", APIHelper.md5Hex(password));
        APIHttpClient.post("/api/login", params, new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject json) {
                // The reply's "data" object becomes the default AppUser, which later screens read.
                AppUser.updateDefaultUser(json.getAsJsonObject("data"));
                // Both outcomes go on to fetchHomeGrid, so failing to load related users does not
                // block the login.
                AppManager.getRelatedUsers(new AppManager.CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        fetchHomeGrid();
                    }

                    @Override
                    public void onFailure() {
                        fetchHomeGrid();
                    }
                }, () -> { });
            }

            @Override
            public void onException(int statusCode, Exception e) {
                // The views are touched only on the main thread.
                runOnUiThread(() -> {
                    hideProgress();
                    loginButton.setEnabled(true);
                    // A 401 means wrong credentials and gets the login failure message; any other
                    // status gets the network error.
                    if (statusCode == 401) {
                        UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                    } else {
                        UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, null);
                    }
                });
            }
        });
    }

    /** The home grid's items and the pages that its and the side menu's entries open, then the landing page. */
    private void fetchHomeGrid() {
        // onSuccess calls onFailure, so both outcomes share the single path to getPages.
        AppManager.getAppMenuItems(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                onFailure();
            }

            @Override
            public void onFailure() {
                // As with the menu items, either outcome of fetching the pages leads to land.
                AppManager.getPages(new AppManager.CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        land();
                    }

                    @Override
                    public void onFailure() {
                        land();
                    }
                });
            }
        });
    }

    /**
     * hideProgress, goToLanding and startSession run in that order on the main thread; the button
     * stays disabled because the screen is left.
     */
    private void land() {
        runOnUiThread(() -> {
            hideProgress();
            goToLanding();
            ((MainActivity) getActivity()).startSession();
        });
    }
}
