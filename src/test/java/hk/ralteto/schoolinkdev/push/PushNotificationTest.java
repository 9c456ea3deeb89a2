/*
 * Delivers pushes by four routes: GcmHandleService and HMSHandleService receiving a message,
 * PushHandleService started with extras, and PushHandleJobIntentService handed work. It then
 * inspects what Robolectric recorded: the notifications posted, the intents saved in their
 * PendingIntents, the broadcasts sent and the rows stored. Before each test a school, a parent
 * user type and one signed-in user are set up, and the stored messages, the channel and the unread
 * count depend on them. Most checks go through shown(), which requires exactly one posted
 * notification, so a test that receives twice cancels the first.
 */
package hk.ralteto.schoolinkdev.push;

import static hk.ralteto.schoolinkdev.Fixtures.array;
import static hk.ralteto.schoolinkdev.Fixtures.json;
import static hk.ralteto.schoolinkdev.Fixtures.signIn;
import static hk.ralteto.schoolinkdev.Fixtures.userTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.google.firebase.messaging.RemoteMessage;

import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.push.gcm.GcmHandleService;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.huawei.HMSHandleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A push from FCM, as GcmHandleService receives it, becomes a notification and app data. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Customer 7, named School, supplies the notification channel's ID and name; the parent type
     * sees message type 1 only.
     */
    @Before
    public void signedIn() throws Exception {
        CustomerInfo.saveCustomerInfo(json("{\"customerID\":7,\"nameEng\":\"School\"}"), 0);
        userTypes("[{\"typeID\":10,\"name\":\"Parent\",\"messageTypes\":\"1\"}]");
        signIn(10);
    }

    /**
     * Arguments alternate key and value; an odd count would make the last key read past the end of
     * the array. The service is created and called directly, and the one notification it posted is
     * returned.
     */
    private Notification receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.setupService(GcmHandleService.class).onMessageReceived(message.build());
        return shown();
    }

    private Notification shown() {
        // Lists what the app's NotificationManager has posted and not cancelled.
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static Intent tap(Notification notification) {
        // contentIntent is a PendingIntent; the shadow gives back the Intent it was built with,
        // the one a tap would send.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private List<String> broadcasts() {
        // Collects the action of every broadcast the app has sent during the test, in sending
        // order.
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

        // The push's chatMessageID becomes the stored row's messageID, and its lastUpdateTime
        // becomes ChatMessages' last update time.
        ChatMessages stored = new Select().from(ChatMessages.class).where("messageID = ?", 55).executeSingle();
        assertEquals("Hello", stored.content);
        assertEquals(3, stored.groupID);
        assertEquals("2024-01-01 10:00:00", ChatMessages.getLastUpdateTime());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens the app with the push's data, its kind included, for the screen to route.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("1", tap.getStringExtra("chat"));
        assertEquals("3", tap.getStringExtra("groupID"));
        // A chat push sends its own broadcast action, unlike the emergency and leave pushes here,
        // which use hk.schoolink.push.action.
        assertTrue(broadcasts().contains("hk.schoolink.chat.push.action"));
    }

    @Test
    public void emergencyPushOpensTheEmergencyScreen() {
        Notification notification = receive("emergency", "1", "recordID", "9", "title", "Fire drill", "content", "Go out");

        assertEquals("Fire drill", notification.extras.getString(Notification.EXTRA_TITLE));
        // The emergency screen opens through the full-screen intent, and the recordID string "9"
        // arrives there as the int 9.
        Intent popup = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(ReceiveEmergencyActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(9, popup.getIntExtra("recordID", 0));
        assertTrue(broadcasts().contains("hk.schoolink.push.action"));
    }

    @Test
    public void anHmsPushOfALeaveApplicationNotifiesAndTellsTheOpenScreens() {
        // The Huawei message carries the same data keys as an FCM one; the checks below read only
        // what came from its data map.
        Robolectric.setupService(HMSHandleService.class).onMessageReceived(new com.huawei.hms.push.RemoteMessage(Map.of("leaveApplicationID", "12",
                "title", "Leave application", "content", "Approved", "leaveAction", "approved"), "hms", "app", "m1", "data", "hms-token", 0, 86400));

        Notification notification = shown();
        assertEquals("Leave application", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Approved", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("12", tap(notification).getStringExtra("leaveApplicationID"));
        assertTrue(broadcasts().contains("hk.schoolink.push.action"));
    }

    @Test
    public void pushHandleServiceHandlesTheBundleItIsStartedWithThenStops() {
        // The service is created and then started with start ID 3; idling the main looper lets any
        // work posted there finish before the checks.
        ServiceController<PushHandleService> service = Robolectric.buildService(PushHandleService.class, new Intent()
                .putExtra("booking", "1").putExtra("bookingAction", "confirmed").putExtra("title", "Booking").putExtra("content", "Music room"));
        service.create().startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();

        // Besides its own foreground notification, the push's.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service also posts a foreground notification of its own, so the loop keeps the last
        // one whose tap intent has a booking extra. If none does, booking stays null and the next
        // line throws.
        Notification booking = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            booking = tap(notification).hasExtra("booking") ? notification : booking;
        }
        assertEquals("Music room", booking.extras.getString(Notification.EXTRA_TEXT));
        // bookingAction reaches the tap intent under the key action.
        assertEquals("confirmed", tap(booking).getStringExtra("action"));
        assertEquals(3, shadowOf(service.get()).getStopSelfId());
    }

    @Test
    public void pushHandleJobIntentServiceHandlesTheBundleHandedToIt() {
        // onHandleWork is called directly, so the handling runs at once on the test thread.
        Robolectric.setupService(PushHandleJobIntentService.class).onHandleWork(new Intent().putExtra("contactRecordID", "4")
                .putExtra("title", "New contact record").putExtra("content", "Please call").putExtra("contactAction", "new"));

        Notification notification = shown();
        assertEquals("New contact record", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("4", tap(notification).getStringExtra("contactRecordID"));
    }

    @Test
    public void theFirstKeyInPushDataHelpersOrderDecidesTheKind() {
        // A leave key comes before a message key, an emergency key before a chat key.
        Notification leave = receive("messageID", "1", "messageTypeID", "1", "leaveApplicationID", "5", "title", "Leave");
        assertEquals("5", tap(leave).getStringExtra("leaveApplicationID"));
        // A leave push gets no full-screen intent, unlike an emergency one.
        assertNull(leave.fullScreenIntent);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // The first notification was cancelled so that shown() sees only this one.
        Notification emergency = receive("chat", "1", "chatMessageID", "8", "groupID", "1", "userID", "2", "emergency", "1", "recordID", "3");
        assertEquals(3, shadowOf(emergency.fullScreenIntent).getSavedIntent().getIntExtra("recordID", 0));
        // Handled as an emergency, the push stores no chat message 8 even though it carries chat
        // keys.
        assertNull(new Select().from(ChatMessages.class).where("messageID = ?", 8).executeSingle());
    }

    @Test
    public void notificationsGoOnTheSchoolsChannelNumberedWithTheUnreadMessages() {
        // The channel ID is the default customer's ID as text, 7, and its name is the customer's
        // name.
        NotificationHelper.createChannel(app);
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("7");
        assertEquals("School", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Color.RED, channel.getLightColor());
        assertTrue(channel.shouldVibrate());

        // Two unread messages of the parent's type, one read.
        Messages.handleMultipleMessages(0, array("[" + message(1, 0) + "," + message(2, 0) + "," + message(3, 1) + "]"));
        // A launcher that shows badges.
        ResolveInfo launcher = new ResolveInfo();
        // A receiver registered for ShortcutBadger's BADGE_COUNT_UPDATE intent, so the badge code
        // finds a launcher to send the count to.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.example";
        launcher.activityInfo.name = "launcher.example.BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"), launcher);

        // The notification number and the badge both carry the unread message count, not anything
        // from the booking push itself.
        Notification notification = receive("booking", "1", "bookingAction", "confirmed");
        assertEquals("7", notification.getChannelId());
        assertEquals(2, notification.number);
        // The last broadcast with a badge_count extra sets badge; it stays -1 if no broadcast had
        // one.
        int badge = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            badge = intent.hasExtra("badge_count") ? intent.getIntExtra("badge_count", -1) : badge;
        }
        assertEquals(2, badge);
    }

    /**
     * Each status ID equals its message ID, and every status is user 1's for message type 1.
     */
    private static String message(int messageID, int read) {
        return "{\"message\":{\"messageID\":" + messageID + ",\"status\":\"Completed\",\"messageTypeID\":1,\"title\":\"T\",\"body\":\"B\"},"
                + "\"messageStatus\":[{\"statusID\":" + messageID + ",\"appUserID\":1,\"read\":" + read + ",\"isDeleted\":0,\"replyTime\":\"\"}]}";
    }
}
