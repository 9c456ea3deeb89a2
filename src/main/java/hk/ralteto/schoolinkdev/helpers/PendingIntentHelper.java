package hk.ralteto.schoolinkdev.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class PendingIntentHelper {

    /**
     * A PendingIntent that starts the service of the intent; an equal intent (same action and
     * component) gives back the same PendingIntent, so an alarm set with it can be cancelled.
     */
    public static PendingIntent getServicePendingIntent(Context context, Intent intent) {
        // Request code 0 is shared by every caller, so intents differing only in extras get one
        // PendingIntent, whose extras UPDATE_CURRENT replaces.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
