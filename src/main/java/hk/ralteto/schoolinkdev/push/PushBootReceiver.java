/*
 * Starts NotificationService when a broadcast arrives, but only on devices with neither Huawei
 * services nor Google Play available, so the MQTT connection serves only as the fallback push
 * channel.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import hk.ralteto.schoolinkdev.helpers.SystemHelper;

public class PushBootReceiver extends BroadcastReceiver {

    /**
     * The system needs a public no-argument constructor to create the receiver.
     */
    public PushBootReceiver() {

    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        // Launch the specified service when this message is received
        if (!SystemHelper.isHuaweiServicesAvailable(context) && !SystemHelper.isGooglePlayAvailable(context)) {
            Intent startServiceIntent = new Intent(context, NotificationService.class);
            context.startService(startServiceIntent);
        }
    }
}
