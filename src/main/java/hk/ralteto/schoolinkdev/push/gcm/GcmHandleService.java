package hk.ralteto.schoolinkdev.push.gcm;

import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArrayMap;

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
        Bundle bundle = new Bundle();
        // The data map is built lazily: only string values are kept, and keys the messaging layer
        // reserves ("google.", "gcm.", from, message_type, collapse_key) are dropped.
        if (message.b == null) {
            Bundle extras = message.a;
            ArrayMap arrayMap = new ArrayMap();
            for (String string2 : extras.keySet()) {
                Object object = extras.get(string2);
                if (object instanceof String) {
                    String string3 = (String) object;
                    boolean bl = !string2.startsWith("google.") && !string2.startsWith("gcm.") && !string2.equals("from") && !string2.equals("message_type") && !string2.equals("collapse_key");
                    if (!bl) continue;
                    arrayMap.put(string2, string3);
                }
            }
            // The filtered map is stored back on the message, so the next read reuses it instead
            // of rebuilding.
            message.b = arrayMap;
        }
        // Every kept value is a String, so these casts hold for the map built above.
        for (Map.Entry entry : (Iterable<Map.Entry>) message.b.entrySet()) {
            bundle.putString((String) entry.getKey(), (String) entry.getValue());
        }

        // The process may have been started just to deliver this push, so the app singletons and
        // database are set up here before any model is read.
        SchooLinkApplication schooLinkApplication = (SchooLinkApplication) this.getApplication();
        schooLinkApplication.getTracker();
        APIHttpClient.getInstance().init(this);

        ActiveAndroid.initialize(DatabaseManager.getDatabaseConfiguration(this));
        AppUser appuser = AppUser.getDefaultUser();

        // With no signed-in user there is nobody to notify, so the push is silently dropped.
        if (appuser == null) {
            return;
        }

        NotificationHelper notificationHelper = new PopupNotificationHelper(this);
        PushNotificationHelper push = new PushNotificationHelper(notificationHelper, this, true);
        push.handlePush(bundle);
    }

    @Override
    public final void onNewToken(String refreshedToken) {
        // Only the event is logged, never the token itself.
        Log.d("SchooLinkLog", "Refreshed FCM token");
        PreferenceHelper.getSharedPreferences(this).edit()
            .putString("gcm-token", refreshedToken).apply();
    }
}
