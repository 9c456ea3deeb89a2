/*
 * Shared base for notification helpers. createChannel sets up a channel on Android 8+ that is
 * keyed by the default customer's ID and shaped by the sound and vibration preferences.
 * buildNotification makes a builder that reopens the app's launch activity with the push extras,
 * and showNotification posts it and updates the launcher badge. The instance methods read context
 * and notificationManager directly, so a subclass must set both before calling them.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import platform.api.NotificationApi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quemb.qmbform.R;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import me.leolin.shortcutbadger.ShortcutBadger;

@SuppressWarnings({"ALL", "RedundantSuppression"})
public abstract class NotificationHelper {

    public Context context;

    public NotificationManager notificationManager;

    public static void createChannel(Context context) {
        // Channels exist only from API 26; below that nothing is done, and the channel ID given to
        // builders is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            CustomerInfo defaultCustomer = CustomerInfo.getDefaultCustomer(context);
            if (defaultCustomer != null) {
                String name = defaultCustomer.getName();

                // Each customer gets its own channel; for example, customerID 42 gives channel ID
                // "42".
                String channelId = Integer.toString(defaultCustomer.customerID);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    // An existing channel is reused and passed again to createNotificationChannel.
                    // Per the platform, that call updates only the name and description of a
                    // channel that already exists.
                    if (channel == null) {
                        channel = NotificationApi.createNotificationChannel(channelId, name);
                    }
                    SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);

                    // Both preferences default to true when unset.
                    boolean isSoundOpen = preferences.getBoolean("notificationSound", true);
                    boolean isVibrationOpen = preferences.getBoolean("notificationVibration", true);

                    NotificationApi.enableChannelLights(channel);
                    NotificationApi.setRedLightColor(channel);
                    channel.setVibrationPattern(new long[] {100, 200, 300, 400, 500, 400, 300, 200, 400});
                    // Channel vibration is switched on whenever the vibration preference is on,
                    // whatever the sound setting; sound is not set on the channel here.
                    if (isSoundOpen && isVibrationOpen) {
                        NotificationApi.enableChannelVibration(channel);
                    } else if (!isSoundOpen && isVibrationOpen) {
                        NotificationApi.enableChannelVibration(channel);
                    }
                    notificationManager.createNotificationChannel(channel);
                }

            }
        }
    }


    /**
     * build a new notification
     *
     * @param title   String
     * @param content String
     * @return Builder
     */
    @SuppressWarnings("unused")
    public final NotificationCompat.Builder buildNotification(String title, String content, Bundle bundle) {
        Context context = this.context;
        // Assumes the app has a launcher activity, since the returned intent is used without a
        // null check.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK lets the activity start from a non-activity context, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        PendingIntent pIntent;
        // Both branches pass FLAG_IMMUTABLE, so the pending intent is immutable on every API
        // level. The request code follows the extras: a pending intent that differs only in
        // extras would be the one already made, with the extras of an earlier notification.
        int requestCode = bundle == null ? 0 : bundle.toString().hashCode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        // With no default customer, a channel keyed by the package name is used instead.
        CustomerInfo defaultCustomer = CustomerInfo.getDefaultCustomer(context);

        String notificationChannel = defaultCustomer != null
                ? Integer.toString(defaultCustomer.customerID) : context.getPackageName();
        // The fallback channel, named after the app label, is created here only when there is no
        // customer. A customer channel is not created here, so on API 26+ createChannel must have
        // run first.
        if (defaultCustomer == null && Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(notificationChannel) == null) {
                manager.createNotificationChannel(NotificationApi.createNotificationChannel(notificationChannel,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(pIntent);

        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(context);
        boolean isSoundOpen = preferences.getBoolean("notificationSound", true);
        boolean isVibrationOpen = preferences.getBoolean("notificationVibration", true);
        // The defaults follow the two preferences. Sound and vibration on gives DEFAULT_ALL, and
        // sound off with vibration on gives vibrate plus lights. Sound on with vibration off gives
        // sound plus lights, and both off gives lights only. From API 26 the channel settings take
        // precedence over these defaults.
        if (isSoundOpen && isVibrationOpen) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else if (!isSoundOpen && isVibrationOpen) {
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        } else if (isSoundOpen) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }
        return builder;
    }

    public final void showNotification(int notificationID, NotificationCompat.Builder notificationBuilder,
                          int pushCount) {
        // The same pushCount sets the notification's number and, below, the launcher badge.
        NotificationCompat.Builder numberedNotification = notificationBuilder.setNumber(
                pushCount);
        Notification notification = numberedNotification.build();
        // Posting with an ID already in use replaces that notification instead of adding another.
        notificationManager.notify(notificationID, notification);
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            // Xiaomi reads the badge count from the notification's extra data
            try {
                // Reflection reaches a field and method that only that manufacturer's builds
                // declare. If either is missing, the exception is caught and logged only when
                // DEBUG logging is enabled, so the badge call below still runs.
                Object extraNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
                extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(extraNotification, pushCount);
            } catch (Exception e) {
                if (Log.isLoggable("ShortcutBadger", Log.DEBUG)) {
                    Log.d("ShortcutBadger", "Unable to execute badge", e);
                }
            }
        }
        ShortcutBadger.applyCount(context, pushCount);
    }

    public final void sendAppBroadcast(String action) {
        Intent schooLinkLocalBroadcastIntent = new Intent();
        schooLinkLocalBroadcastIntent.setAction(action);
        // setPackage restricts delivery to receivers inside this app.
        schooLinkLocalBroadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(schooLinkLocalBroadcastIntent);
    }
}
