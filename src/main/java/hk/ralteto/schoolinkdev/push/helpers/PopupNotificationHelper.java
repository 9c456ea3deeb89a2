/*
 * Concrete helper that fills the base class's context and notification manager from the given
 * context and keeps the app's shared preferences. This lets the inherited build and show methods
 * run on it directly.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;

@SuppressWarnings("RedundantSuppression")
public class PopupNotificationHelper extends NotificationHelper {

    public final SharedPreferences preferences;

    public PopupNotificationHelper(Context context) {
        this.context = context;
        this.notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        this.preferences = PreferenceHelper.getSharedPreferences(context);
    }
}
