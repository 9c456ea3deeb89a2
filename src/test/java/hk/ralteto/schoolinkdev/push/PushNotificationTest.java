package hk.ralteto.schoolinkdev.push;

import static hk.ralteto.schoolinkdev.Fixtures.json;
import static hk.ralteto.schoolinkdev.Fixtures.signIn;
import static hk.ralteto.schoolinkdev.Fixtures.userTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.google.firebase.messaging.RemoteMessage;

import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.push.gcm.GcmHandleService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push from FCM, as GcmHandleService receives it, becomes a notification and app data. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        CustomerInfo.saveCustomerInfo(json("{\"customerID\":7,\"nameEng\":\"School\"}"), 0);
        userTypes("[{\"typeID\":10,\"name\":\"Parent\",\"messageTypes\":\"1\"}]");
        signIn(10);
    }

    private Notification receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(GcmHandleService.class).onMessageReceived(message.build());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void chatPushStoresTheMessageAndNotifies() {
        Notification notification = receive("chat", "1", "chatMessageID", "55", "groupID", "3", "userID", "2",
                "content", "Hello", "lastUpdateTime", "2024-01-01 10:00:00");

        ChatMessages stored = new Select().from(ChatMessages.class).where("messageID = ?", 55).executeSingle();
        assertEquals("Hello", stored.content);
        assertEquals(3, stored.groupID);
        assertEquals("2024-01-01 10:00:00", ChatMessages.getLastUpdateTime());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens the app with the push's data, its kind included, for the screen to route.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("1", tap.getStringExtra("chat"));
        assertEquals("3", tap.getStringExtra("groupID"));
        assertTrue(broadcasts().contains("hk.schoolink.chat.push.action"));
    }

    @Test
    public void emergencyPushOpensTheEmergencyScreen() {
        Notification notification = receive("emergency", "1", "recordID", "9", "title", "Fire drill", "content", "Go out");

        assertEquals("Fire drill", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent popup = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(ReceiveEmergencyActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(9, popup.getIntExtra("recordID", 0));
        assertTrue(broadcasts().contains("hk.schoolink.push.action"));
    }
}
