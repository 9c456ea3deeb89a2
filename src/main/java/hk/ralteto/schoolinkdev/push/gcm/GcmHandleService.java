/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message's data map is copied into a
 * Bundle, and the app's tracker, HTTP client and database are prepared. If a default user exists,
 * the bundle goes to a push helper that turns it into a notification. Refreshed tokens are stored
 * in shared preferences under gcm-token.
 */
package hk.ralteto.schoolinkdev.push.gcm;

import android.os.Bundle;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PopupNotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import java.util.Map;

public class GcmHandleService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // Only the data map is copied; any notification part of the message is not read here.
        Bundle bundle = new Bundle();
        // getData keeps only string values and drops the keys the messaging layer reserves
        // ("google.", "gcm.", from, message_type, collapse_key).
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        SchooLinkApplication schooLinkApplication = (SchooLinkApplication) this.getApplication();
        schooLinkApplication.getTracker();
        APIHttpClient.getInstance().init(this);

        // ActiveAndroid is initialised before the user lookup and the push handling that follow.
        ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));
        AppUser appuser = AppUser.getDefaultUser();

        // With no default user the message is dropped and nothing is shown.
        if (appuser == null) {
            return;
        }

        NotificationHelper notificationHelper = new PopupNotificationHelper(this);
        PushNotificationHelper push = new PushNotificationHelper(notificationHelper, this, true);
        push.handlePushBundle(bundle);
    }

    @Override
    public final void onNewToken(String refreshedToken) {
        Log.d("SchooLinkLog", "Refreshed FCM token");
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // later reads of gcm-token see the new token.
        PreferenceHelper.getSharedPreferences(this).edit()
            .putString("gcm-token", refreshedToken).apply();
    }
}
