package hk.ralteto.schoolinkdev.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.Locale;

/**
 * What a user sets: the sound and vibration of notifications (kept in the preferences that the
 * notifications read, and sent to the server with the device), the app's language (the default
 * locale, which the screens and the server pages follow) and, where the user type allows, the
 * password.
 */
public class SettingsFragment extends BaseFragment {

    /** The preference that keeps the chosen language: "en", "zh_TW" or "zh_CN"; none follows the device. */
    public static final String LANGUAGE = "language";

    /** Makes the chosen language the default locale (at an activity's start). */
    public static void applyLanguage(Context context) {
        // With no stored choice the locale is left alone, so the device's language applies.
        String language = PreferenceHelper.getSharedPreferences(context).getString(LANGUAGE, null);
        if (language != null) {
            // "zh_TW" becomes Locale("zh", "TW") and "en" becomes Locale("en").
            String[] parts = language.split("_");
            // Only the default locale changes; only views and requests made afterwards follow it.
            Locale.setDefault(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final SharedPreferences preferences = PreferenceHelper.getSharedPreferences(getContext());
        bindSwitch(view.findViewById(R.id.notificationSound), preferences, "notificationSound");
        bindSwitch(view.findViewById(R.id.notificationVibration), preferences, "notificationVibration");

        RadioGroup language = view.findViewById(R.id.language);
        // The current locale maps to a choice. zh with country CN is Simplified; any other zh
        // (zh_TW, zh_HK) is Traditional; anything else is English.
        String current = Locale.getDefault().getLanguage().equals("zh") ? "zh_" + Locale.getDefault().getCountry() : "en";
        // Checked before the listener is set, so the initial check neither saves nor recreates.
        language.check(current.equals("zh_CN") ? R.id.languageSimplifiedChinese : current.startsWith("zh") ? R.id.languageTraditionalChinese : R.id.languageEnglish);
        language.setOnCheckedChangeListener((group, checkedId) -> {
            String chosen = checkedId == R.id.languageSimplifiedChinese ? "zh_CN" : checkedId == R.id.languageTraditionalChinese ? "zh_TW" : "en";
            // apply() updates the in-memory preferences at once, so applyLanguage reads the new
            // value straight away.
            preferences.edit().putString(LANGUAGE, chosen).apply();
            applyLanguage(getContext());
            // Recreating rebuilds the activity's views in the new language.
            getActivity().recreate();
        });

        Button changePassword = view.findViewById(R.id.changePasswordButton);
        AppUser user = AppUser.getDefaultUser();
        // With no signed-in user the button is hidden.
        changePassword.setVisibility(user != null && user.canChangePassword() ? View.VISIBLE : View.GONE);
        changePassword.setOnClickListener(v -> pushFragment(new ResetPasswordFragment()));
        UIHelpers.setButtonStyle(changePassword, getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_settings);
    }

    /** A switch of a notification preference (on by default); a change is also sent with the device. */
    private void bindSwitch(CompoundButton button, final SharedPreferences preferences, final String key) {
        // A preference never set counts as on.
        button.setChecked(preferences.getBoolean(key, true));
        button.setOnCheckedChangeListener((b, checked) -> {
            preferences.edit().putBoolean(key, checked).apply();
            // Without a device ID nothing is sent, but the preference stays saved.
            String udid = SystemHelper.getUdid(getContext());
            if (udid != null) {
                // The token kept for the push service in use; it may be null.
                String token = preferences.getString(SystemHelper.isHuaweiServicesAvailable(getContext()) ? "hcm-token" : "gcm-token", null);
                AppManager.updateUserDevice(getContext(), udid, token);
            }
        });
    }
}
