/*
 * Base for job-intent services that handle notification work. It holds public helper fields for
 * subclasses to fill and a factory for a popup-style helper. Its work handler does nothing, so a
 * subclass must override onHandleWork to do any work.
 */
package hk.ralteto.schoolinkdev.push.base;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PopupNotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

@SuppressWarnings("ALL")
public class BaseNotificationJobIntentService extends JobIntentService {

    public PushNotificationHelper pushNotificationHelper;

    public NotificationHelper notificationHelper;

    /**
     * Builds a new helper on each call and does not set the notificationHelper field.
     */
    public NotificationHelper getNotificationHelper(Context context) {
        return new PopupNotificationHelper(context);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
    }
}
