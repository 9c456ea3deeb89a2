/*
 * Guards a school's login screen behind a shared page password. Views found in onViewCreated are
 * styled in onActivityCreated from the loaded customer info: logo, title, background colour, and
 * whether the about and logo buttons show. The login button posts the password, passed through a
 * hash helper, to the access endpoint. On success the customer's ID becomes the stored default and
 * the login screen replaces this one; a failed request or a rejection shows an error dialog and
 * stores 0 instead.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.WeakHashMap;

public class PasswordAccessFragment extends BaseFragment implements View.OnClickListener {
    public View rootView;
    public ScrollView loginContainer;
    public ImageView schoolLogo;
    public TextView loginTitle;
    public EditText passwordField;
    public Button loginButton;
    public Button aboutButton;
    public ImageButton ralteToLogoButton;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Screen name used for the tracker's later hits, including the result events sent from the
        // login callback.
        tracker.set("&cd", "PasswordAccess");

        loginButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);

        // Without customer info only the shared app background is applied, and logo, title and
        // colour keep their layout defaults.
        if (application.getCustomerInfo() != null) {
            // A null or empty logo name skips loading, so the image view keeps whatever the layout
            // gives it.
            if (application.getCustomerInfo().customerLogo != null &&
                    !application.getCustomerInfo().customerLogo.isEmpty()) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                String logoUrl = CloudFrontHelper.getCloudFrontUrl(getActivity(), application.getCustomerInfo().customerLogo);
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.resetViewBeforeLoading(true);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                imageLoader.displayImage(logoUrl, schoolLogo, builder.build());
            }

            // The logo button gets a click handler only when it is shown, so the web link case in
            // onClick fires only for a visible button.
            if (!application.getCustomerInfo().showRalteToLogo) {
                ralteToLogoButton.setVisibility(View.GONE);
            } else {
                ralteToLogoButton.setOnClickListener(this);
            }

            if (!application.getCustomerInfo().showAboutButtonInApp) {
                aboutButton.setVisibility(View.GONE);
            } else {
                aboutButton.setOnClickListener(this);
            }

            loginTitle.setText(application.getCustomerInfo().getName());

            // The colour arrives as a string and goes through the helper before it is applied.
            loginContainer.setBackgroundColor(UIHelpers.getColorFromString(application.getCustomerInfo().loginPageColor));
        }
        UIHelpers.setAppBackground(getActivity(), rootView);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.loginButton:
                // Disabling the button blocks a second request while one is pending; each failure
                // path turns it back on, while success moves to another screen.
                loginButton.setEnabled(false);
                showProgress();
                WeakHashMap<String, String> params = new WeakHashMap<>();
                // The field text goes through APIHelper.sha1Hex before it is put in the params, so
                // the raw text is not what gets posted.
                params.put("loginPagePassword", APIHelper.sha1Hex(passwordField.getText().toString()));
                APIHttpClient.post("/api/grantLoginPageAccess", params, new APIHttpClient.FutureCallback() {

                    @Override
                    public void onException(int requestCode, Exception e) {
                        // Value 0 marks a request that failed outright; any reply, even a
                        // rejection, is logged with value 1.
                        tracker.send(
                                new HitBuilders.EventBuilder()
                                        .set("&ec", "PasswordAccess")
                                        .set("&ea", "Result")
                                        .setValue(0L)
                                        .build());
                        // The callback may not run on the UI thread, so the dialog, button and
                        // progress changes are posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                                loginButton.setEnabled(true);
                                hideProgress();
                                // Resetting the default customer ID to 0 means that choosing this
                                // school again in SelectCustomerFragment goes through the page
                                // type choice, so the gate shows again, unless the school's own ID
                                // is 0.
                                CustomerInfo.setDefaultCustomerID(application, 0);
                            }
                        });
                    }

                    @Override
                    public void onGetData(int requestCode, Object data) {
                        // The reply is read as a Gson object whose boolean success field decides
                        // the outcome.
                        JsonObject responseData = (JsonObject) data;

                        tracker.send(
                                new HitBuilders.EventBuilder()
                                        .set("&ec", "PasswordAccess")
                                        .set("&ea", "Result")
                                        .setValue(1L)
                                        .build());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress is hidden before branching so that both outcomes leave
                                // it off.
                                hideProgress();
                                // A wrong password is answered with success false: the gate stays.
                                if (!responseData.get("success").getAsBoolean()) {
                                    UIHelpers.showMessageDialog(getActivity(), R.string.login_fragment_failed_title, R.string.login_fragment_failed_message, null);
                                    loginButton.setEnabled(true);
                                    CustomerInfo.setDefaultCustomerID(application, 0);
                                    return;
                                }
                                // On success this school's ID becomes the stored default, which
                                // lets SelectCustomerFragment send the user straight to login the
                                // next time this school is chosen.
                                CustomerInfo.setDefaultCustomerID(application, application.getCustomerInfo().customerID);
                                switchFragment(new LoginFragment());
                            }
                        });
                    }
                });
                break;
            case R.id.aboutButton:
                pushFragment(new AboutSchoolFragment());
                break;
            case R.id.ralteToLogo:
                // Opens a fixed web address through any app that handles VIEW intents.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_access, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();

        setTitle(com.quemb.qmbform.R.string.app_name);
        disableSlidingMenu();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root is kept so that onActivityCreated can paint the app background onto it.
        this.rootView = view;
        loginContainer = (ScrollView) view.findViewById(R.id.loginContainer);
        schoolLogo = (ImageView) view.findViewById(R.id.schoolLogo);
        ralteToLogoButton = (ImageButton) view.findViewById(R.id.ralteToLogo);
        loginTitle = (TextView) view.findViewById(R.id.loginTitle);
        passwordField = (EditText) view.findViewById(R.id.password);
        loginButton = (Button) view.findViewById(R.id.loginButton);
        aboutButton = (Button) view.findViewById(R.id.aboutButton);
        UIHelpers.setButtonStyle(loginButton, getContext());
    }

}
