/*
 * Base for started services that show notifications. Subclasses get public helper fields and a
 * factory that builds a new popup helper for the given context.
 */
package hk.ralteto.schoolinkdev.push.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PopupNotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

@SuppressWarnings({"ALL", "RedundantSuppression"})
public class BaseNotificationService extends Service {

    public PushNotificationHelper pushNotificationHelper;

    public NotificationHelper notificationHelper;

    public NotificationHelper getNotificationHelper(Context context) {
        return new PopupNotificationHelper(context);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }
}
