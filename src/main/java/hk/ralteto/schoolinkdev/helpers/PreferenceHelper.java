package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file (the package's default preferences), where the selected customer,
 * the device's udid, the push tokens and the notification settings are kept.
 */
public class PreferenceHelper {

    /**
     * This is the file name and mode of the framework's default preferences, so both APIs read and
     * write the same values.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
