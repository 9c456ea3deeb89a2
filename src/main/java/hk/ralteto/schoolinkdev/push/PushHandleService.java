/*
 * Handles push bundles as a started service. Each start command posts the intent's extras and its
 * start ID to a handler on the main looper. The handler runs onHandleWork, which does the same
 * setup and dispatch as the job version, then stops the service for that start ID. From Android O
 * on, the service moves itself to the foreground with a notification when it is created.
 */
package hk.ralteto.schoolinkdev.push;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.activeandroid.ActiveAndroid;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.base.BaseNotificationJobIntentService;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class PushHandleService extends BaseNotificationJobIntentService {

    private Looper serviceLooper;
    private Handler serviceHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationHelper = getNotificationHelper(this);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            NotificationCompat.Builder builder = this.notificationHelper.buildNotification(
                    getString(R.string.notification_service_title),
                    "",
                    null
            );
            builder.setStyle(inboxStyle);

            // Puts the service in the foreground with notification ID 1; from Android O on, a
            // service started with startForegroundService must call startForeground soon after it
            // starts.
            this.startForeground(1, builder.build());
        }

        // Work runs on the main thread one message at a time in arrival order, so each handling
        // holds up the UI thread while it runs.
        serviceLooper = getMainLooper();
        serviceHandler = new Handler(serviceLooper, new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                Bundle bundle = message.getData();
                onHandleWork(bundle);
                // stopSelf with this start ID stops the service only when it is the latest start,
                // so finishing an earlier message does not stop work that is still queued.
                stopSelf(message.arg1);

                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onHandleWork(@NonNull Bundle extras) {
        SchooLinkApplication app = (SchooLinkApplication)getApplication();
        app.getTracker();

        APIHttpClient.getInstance().init(this);
        ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));

        AppUser user = AppUser.getDefaultUser();
        // No default user means nobody to notify, so the bundle is dropped.
        if (user == null) {
            return;
        }

        this.notificationHelper = getNotificationHelper(this);
        this.pushNotificationHelper = new PushNotificationHelper(this.notificationHelper, this, true);
        this.pushNotificationHelper.handlePushBundle(extras);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int START_FAILED = Service.START_NOT_STICKY;
        final int START_SUCCESS = Service.START_STICKY;

        // A null intent, as after a sticky restart, carries no bundle, so nothing is posted.
        if (intent != null) {
            Message message = serviceHandler.obtainMessage();
            message.arg1 = startId;
            // An intent without extras posts null, and Message.getData then returns an empty
            // Bundle, so onHandleWork still receives a non-null bundle.
            message.setData(intent.getExtras());
            serviceHandler.sendMessage(message);

            return START_SUCCESS;
        }

        return START_FAILED;
    }
}
