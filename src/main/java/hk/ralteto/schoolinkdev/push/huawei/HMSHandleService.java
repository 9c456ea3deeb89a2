/*
 * Receives Huawei push messages and token refreshes. onMessageReceived logs every field of an
 * incoming message and copies its data map into a Bundle. It then sets up the application tracker,
 * the HTTP client and the ActiveAndroid database. Only when a default AppUser exists does it pass
 * the Bundle to a PushNotificationHelper built around a PopupNotificationHelper. onNewToken saves
 * each refreshed token in shared preferences under "hcm-token".
 */
package hk.ralteto.schoolinkdev.push.huawei;

import android.os.Bundle;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PopupNotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import java.util.Map;

public class HMSHandleService extends HmsMessageService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A null message is ignored entirely: nothing is logged, set up or shown.
        if (remoteMessage != null) {
            String messageLog = "get Data: " + remoteMessage.getData()
                    + "\n getFrom: " + remoteMessage.getFrom()
                    + "\n getTo: " + remoteMessage.getTo()
                    + "\n getMessageId: " + remoteMessage.getMessageId()
                    + "\n getSentTime: " + remoteMessage.getSentTime()
                    + "\n getDataMap: " + remoteMessage.getDataOfMap()
                    + "\n getMessageType: " + remoteMessage.getMessageType()
                    + "\n getTtl: " + remoteMessage.getTtl()
                    + "\n getToken: " + remoteMessage.getToken();
            Log.i("SchooLinkLog", messageLog);

            // The data map is copied into a Bundle of strings, which is the form
            // handlePushBundle takes.
            Bundle data = new Bundle();
            for (Map.Entry<String, String> entry : remoteMessage.getDataOfMap().entrySet()) {
                data.putString(entry.getKey(), entry.getValue());
            }

            // Setup runs on every message and before the user check below, so it is in place by
            // the time the helpers run; the value returned by getTracker is not kept.
            SchooLinkApplication application = (SchooLinkApplication) getApplication();
            application.getTracker();
            APIHttpClient.getInstance().init(this);
            ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));

            // Without a default user the message stops here, after only being logged.
            if (AppUser.getDefaultUser() != null) {
                PopupNotificationHelper popMessageConfiguration = new PopupNotificationHelper(this);
                PushNotificationHelper pushHelper = new PushNotificationHelper(popMessageConfiguration, this, true);
                pushHelper.handlePushBundle(data);
            }

        }
    }

    @Override
    public final void onNewToken(String token) {
        Log.d("SchooLinkLog", "Refreshed HCM token: " + token);
        // apply() writes the preference asynchronously, and a later token replaces this one
        // because the key is the same.
        PreferenceHelper.getSharedPreferences(this).edit().putString("hcm-token", token).apply();
    }
}
