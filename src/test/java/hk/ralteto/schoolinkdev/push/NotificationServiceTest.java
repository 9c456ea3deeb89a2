/*
 * Runs NotificationService under Robolectric against the MQTT broker and API of the server reached
 * through Fixtures. Most tests first fetch the customer info, log in as the parent and register
 * the device, then start the service. Before pushing, they wait until the server records a
 * subscription to "/messages/" plus the stored udid. Payloads either come from the server or go
 * straight to messageArrived, and results are read from the shadow NotificationManager, the
 * intents saved in notifications' PendingIntents, ActiveAndroid tables and the server's tables.
 * Other tests cover a broker that accepts a connection but never answers, a start on boot, a
 * tapped notification of each kind opening its screen in a running app, and a new push token
 * reaching the server's devices table through SyncWorker.
 */
package hk.ralteto.schoolinkdev.push;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static hk.ralteto.schoolinkdev.Fixtures.json;
import static hk.ralteto.schoolinkdev.Fixtures.login;
import static hk.ralteto.schoolinkdev.Fixtures.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Fixtures.Done;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.SchedulePopupActivity;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.base.BaseUserTabFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordsDetailFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.gcm.GcmHandleService;
import hk.ralteto.schoolinkdev.workers.SyncWorker;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** NotificationService: pushes from the stand-in's MQTT broker, on a device without a push service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * The application Robolectric created for the test; the notification manager is the app's own,
     * and its shadow keeps every posted notification.
     */
    private final SchooLinkApplication app = (SchooLinkApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The parent signed in at the stand-in, with its school, on a device the stand-in registered. */
    private void signedInDevice() throws Exception {
        // Each Done receives one call's result, and get() gives the boolean that is asserted true.
        Done customer = new Done(), registered = new Done();
        // Customer info is fetched first, then the login, then the device registration, and each
        // step must succeed before the next.
        AppManager.getCustomerInfo(app, customer);
        assertTrue(customer.get());
        login("parent", "parent-pass");
        AppManager.registerUserDevice(app, registered);
        assertTrue(registered.get());
    }

    @Test
    public void aMessagePushFromTheBrokerFetchesTheMessageAndNotifies() throws Exception {
        signedInDevice();

        // Starts the service with flags 0 and start id 1, as the system would after startService.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // A push sent before the subscription would reach no subscriber, and the notification wait
        // below would never end.
        subscribedTopic();
        // The push goes to user 102, the signed-in parent, and carries only the message's ID and
        // summary.
        server().pushTo(102, json("{\"messageID\":\"1002\",\"messageTypeID\":\"1\",\"messageTitle\":\"Lunch menu survey\",\"users\":\"102\"}"));
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        service.destroy();

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Lunch menu survey", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The stored message for ID 1002 and user 102 shows the service fetched and saved it, not
        // only notified.
        assertEquals("Lunch menu survey", Messages.findMessage(1002, 102).title);
    }

    /** The device's push topic, once the started service has subscribed to it. */
    private String subscribedTopic() {
        // The topic is "/messages/" plus the udid kept in shared preferences.
        String topic = "/messages/" + PreferenceHelper.getSharedPreferences(app).getString("udid", null);
        waitFor(() -> server().subscribed.contains(topic));
        return topic;
    }

    @Test
    public void aBrokerThatDoesNotAnswerDoesNotHoldUpTheStart() throws Exception {
        signedInDevice();
        // Port 0 lets the system pick a free port; this socket accepts connections but never sends
        // an MQTT answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Points the service's MQTT_SERVER_URI metadata at the silent socket before the
            // service is created.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                    .putString("MQTT_SERVER_URI", "tcp://localhost:" + silent.getLocalPort());
            // A start or stop still waiting after 3 s is interrupted, so that the test ends.
            Thread main = Thread.currentThread();
            Timer watchdog = new Timer();
            watchdog.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Interrupting the main thread unblocks a start or stop that is still waiting.
                    main.interrupt();
                }
            }, 3000);
            long begun = System.currentTimeMillis();
            ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
            // Only the create and start are timed here, before the connection is accepted.
            long started = System.currentTimeMillis() - begun;
            // The service stops while its connection still waits for the broker's answer.
            try (Socket connection = silent.accept()) {
                service.destroy();
            }
            // Cancelling the watchdog stops a later interrupt, and Thread.interrupted clears any
            // flag it already set, so the flag does not carry into later code.
            watchdog.cancel();
            Thread.interrupted();
            // The start must take under 2000 ms, and the whole run must finish within the
            // watchdog's 3000 ms.
            assertTrue(started < 2000);
            assertTrue(System.currentTimeMillis() - begun < 3000);
        }
    }

    @Test
    public void aBootStartsTheServiceAndAChatMessageSentToTheUserIsStoredAndNotified() throws Exception {
        signedInDevice();
        // A BOOT_COMPLETED broadcast; idling the main looper lets the registered receivers run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The service the receiver started is built from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        subscribedTopic();

        // The teacher writes in the parents' chat group; the stand-in pushes it to the parent.
        APIHttpClient.post("/api/createChatMessage", Map.of("userID", "101", "groupID", "1", "content", "See you at 3", "localMessageID", "1"),
                new APIHttpClient.FutureCallback<JsonObject>() {
                    @Override
                    public void onGetData(int statusCode, JsonObject data) {
                    }

                    @Override
                    public void onException(int statusCode, Exception e) {
                    }
                });
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        service.destroy();

        // The pushed chat message is stored locally with its group and sender.
        ChatMessages stored = new Select().from(ChatMessages.class).where("content = ?", "See you at 3").executeSingle();
        assertEquals(1, stored.groupID);
        assertEquals(101, stored.userID);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's title is the group's name, and its tap intent carries the group ID as
        // the string "1".
        assertEquals("3A parents", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("groupID"));
        // The chat push action is also broadcast within the app.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "hk.schoolink.chat.push.action".equals(i.getAction())));
    }

    @Test
    public void eachKindOfPayloadOnTheDevicesTopicIsRoutedByItsKey() throws Exception {
        signedInDevice();
        // get() returns the service instance, so payloads are handed to messageArrived directly
        // rather than pushed through the broker.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        String topic = subscribedTopic();
        String[] payloads = {
                "{\"leaveApplicationID\":5,\"title\":\"Leave\",\"action\":\"approved\"}",
                "{\"booking\":\"1\",\"bookingAction\":\"confirmed\"}",
                "{\"schedule\":\"1\",\"substituteScheduleID\":\"1\",\"title\":\"Substitution\"}",
                "{\"emergency\":\"1\",\"recordID\":\"9\",\"title\":\"Fire\"}",
                "{\"contactRecordID\":\"4\",\"title\":\"New contact record\"}",
                "{\"leaveReactUrl\":\"/teacherLeave/react/3\",\"title\":\"Leave to approve\"}",
                "{\"portfolio\":\"1\",\"title\":\"Portfolio approved\"}",
                "{\"isWebView\":\"1\",\"path\":\"/leave/index#/new\",\"title\":\"Leave form\"}"};
        for (String payload : payloads) {
            service.messageArrived(topic, new MqttMessage(payload.getBytes("UTF-8")));
        }
        // Another device's topic is not this one's.
        service.messageArrived("/messages/another-device", new MqttMessage(payloads[1].replace("1", "2").getBytes("UTF-8")));

        Map<String, Intent> taps = new HashMap<>();
        Map<String, Intent> popups = new HashMap<>();
        // One key per payload, in the same order; each notification's tap intent is matched by the
        // key it carries.
        String[] keys = {"leaveApplicationID", "booking", "substituteScheduleID", "recordID", "contactRecordID", "leaveReactUrl", "portfolio", "isWebView"};
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            for (String key : keys) {
                if (tap.hasExtra(key)) {
                    taps.put(key, tap);
                    // Records the full-screen intent, or null when the notification has none; the
                    // null is still stored under its key.
                    popups.put(key, notification.fullScreenIntent == null ? null : shadowOf(notification.fullScreenIntent).getSavedIntent());
                }
            }
        }
        // Eight notifications, one per payload on this device's topic, and eight distinct keys
        // among their tap intents.
        assertEquals(8, shadowOf(manager).getAllNotifications().size());
        assertEquals(8, taps.size());
        assertEquals("/leave/index#/new", taps.get("isWebView").getStringExtra("path"));
        assertEquals(SchedulePopupActivity.class.getName(), popups.get("substituteScheduleID").getComponent().getClassName());
        // The payload's string "1" reaches the popup as the int extra 1.
        assertEquals(1, popups.get("substituteScheduleID").getIntExtra("substituteScheduleID", 0));
        assertEquals(ReceiveEmergencyActivity.class.getName(), popups.get("recordID").getComponent().getClassName());
        assertEquals(9, popups.get("recordID").getIntExtra("recordID", 0));
        // The map holds the portfolio key, so null here means that notification has no full-screen
        // intent.
        assertNull(popups.get("portfolio"));
    }

    @Test
    public void aTappedNotificationOfEachKindOpensItsScreen() throws Exception {
        signedInDevice();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).get();
        // The AppStart is not started yet; its controller stays null until the first tap starts
        // it.
        AppStart start = new AppStart();
        try {
            // The first tap starts the app, the others reach it running.
            tapThePush(start, service, "{\"leaveApplicationID\":1,\"title\":\"Leave\",\"action\":\"approved\"}");
            waitFor(() -> start.shown() instanceof LeaveApplicationWebFragment);
            // A chat group the app doesn't know yet: the chat list, which fetches the groups; then the group.
            String chat = "{\"chat\":\"1\",\"chatMessageID\":\"%d\",\"groupID\":\"1\",\"userID\":\"101\",\"content\":\"Hi\"}";
            tapThePush(start, service, String.format(chat, 7101));
            // The first chat tap shows the chat list; the wait also requires the groups to be
            // fetched before the second tap can open group 1.
            waitFor(() -> start.shown() instanceof ChatListFragment && !ChatGroups.getAllGroups().isEmpty());
            tapThePush(start, service, String.format(chat, 7102));
            waitFor(() -> start.shown() instanceof ChatMessageFragment);
            assertEquals(1, ((ChatGroups) start.shown().getArguments().getSerializable("chatGroup")).groupID);
            // A message opens the message lists at the first of its users.
            tapThePush(start, service, "{\"messageID\":\"1002\",\"messageTypeID\":\"1\",\"messageTitle\":\"Lunch menu survey\",\"users\":\"103,102\"}");
            waitFor(() -> start.shown() instanceof MainFragment);
            // With users "103,102" the message lists open at user 103, the first ID in the list.
            assertEquals(103, start.shown().getArguments().getInt(BaseUserTabFragment.START_USER_ID));
            tapThePush(start, service, "{\"booking\":\"1\",\"bookingAction\":\"confirmed\"}");
            waitFor(() -> start.shown() instanceof BookingMainFragment);
            // Likewise a contact record: the contact records' page, which fetches them; then the record.
            String contact = "{\"contactRecordID\":\"801\",\"title\":\"New contact record\"}";
            tapThePush(start, service, contact);
            // The first contact tap shows the records page; the wait needs record 801 stored
            // locally before the same payload's second tap opens its detail.
            waitFor(() -> start.shown() instanceof ContactRecordMainFragment && ContactRecords.findRecord(801) != null);
            tapThePush(start, service, contact);
            waitFor(() -> start.shown() instanceof ContactRecordsDetailFragment);
            assertEquals(801, start.shown().getArguments().getInt("recordID"));
            tapThePush(start, service, "{\"leaveReactUrl\":\"/teacherLeave/react/1\",\"title\":\"Leave to approve\"}");
            waitFor(() -> start.shown() instanceof TeacherLeaveMainFragment);
            assertEquals("/teacherLeave/react/1", start.shown().getArguments().getString("leaveReactUrl"));
            tapThePush(start, service, "{\"portfolio\":\"1\",\"title\":\"Portfolio approved\"}");
            waitFor(() -> start.shown() instanceof PortfolioMainFragment);
            // An emergency and a substitution open their alerts, as their full-screen intents do.
            Intent emergency = tapThePush(start, service, "{\"emergency\":\"1\",\"recordID\":\"9500\",\"title\":\"Injury\"}");
            assertEquals(ReceiveEmergencyActivity.class.getName(), emergency.getComponent().getClassName());
            assertEquals(9500, emergency.getIntExtra("recordID", 0));
            Intent schedule = tapThePush(start, service, "{\"schedule\":\"1\",\"substituteScheduleID\":\"1\",\"title\":\"Substitution\"}");
            assertEquals(SchedulePopupActivity.class.getName(), schedule.getComponent().getClassName());
            assertEquals(1, schedule.getIntExtra("substituteScheduleID", 0));
            // Waits for the app's sync to finish before the WorkManager is restored.
            start.awaitSync();
        } finally {
            AppStart.restoreWorkManager();
        }
    }

    /** The payload arrives on the device's topic and its notification is tapped; returns the activity the app starts then, if any. */
    private Intent tapThePush(AppStart start, NotificationService service, String payload) throws Exception {
        // Clearing old notifications means the wait sees this payload's notification, and get(0)
        // below is that notification.
        manager.cancelAll();
        service.messageArrived("/messages/" + PreferenceHelper.getSharedPreferences(app).getString("udid", null), new MqttMessage(payload.getBytes("UTF-8")));
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        // Drains every activity already started, so the next one read is the tap's.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Activities started before the tap.
        }
        // Firing the content intent records the start of the activity it targets.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // Every kind of notification taps into MainActivity.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The first tap launches the activity with the intent; later taps deliver it as a new
        // intent to the running activity.
        if (start.controller == null) {
            start.start(tap);
        } else {
            start.controller.newIntent(tap);
        }
        waitFor(() -> true);
        // Returns the next activity started after the tap, or null when none was.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aNewPushTokenReachesTheServerWithTheSyncedDevice() throws Exception {
        Done customer = new Done();
        AppManager.getCustomerInfo(app, customer);
        assertTrue(customer.get());
        login("parent", "parent-pass");
        // The new token arrives after login, before any sync has run.
        Robolectric.setupService(GcmHandleService.class).onNewToken("fcm-token-1");

        // The sync, in a WorkManager of this test's app: it registers the device, sends the token
        // with it, then fetches the messages.
        new AppStart();
        try {
            WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(SyncWorker.class).build());
            // The firstTimeLogin flag turning false is the signal the wait uses for the sync's
            // end.
            waitFor(() -> !PreferenceHelper.getSharedPreferences(app).getBoolean("firstTimeLogin", true));
        } finally {
            AppStart.restoreWorkManager();
        }
        // The first row of the server's devices table holds the synced device.
        JsonObject device = server().table("devices").get(0).getAsJsonObject();
        assertEquals("fcm-token-1", device.get("deviceToken").getAsString());
        // The device is tied to user 102, the signed-in parent.
        assertTrue(device.get("userIDs").getAsJsonArray().contains(new JsonPrimitive(102)));
    }
}
