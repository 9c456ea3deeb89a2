package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a screen the app's current locale (Locale.getDefault), so its strings match the language
 * the rest of the app and the server pages use.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context context) {
        // The configuration is copied, so the base context's own is left unchanged; only the
        // locale differs.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return new MyContextWrapper(context.createConfigurationContext(configuration));
    }
}
