package hk.ralteto.schoolinkdev.push.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.SchedulePopupActivity;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.Map;

/**
 * Turns a push into what the app shows. A push comes as a bundle from a push service (FCM, HMS)
 * or as a JSON payload from the app's own MQTT connection. Each kind gets a notification whose tap
 * opens the launcher activity with the push's data as extras (the kind's key, e.g. "booking",
 * included) and a broadcast that refreshes open screens. A message push first fetches the message,
 * a chat push stores the chat message, and an emergency or a substitution opens its popup screen
 * at once (a full-screen notification).
 */
public class PushNotificationHelper {

    /** Broadcast after a push, for the screens that show its data (menu badges, records ...). */
    public static final String PUSH_ACTION = "hk.schoolink.push.action";
    /** Broadcast after a chat push, for the chat list. */
    public static final String CHAT_PUSH_ACTION = "hk.schoolink.chat.push.action";

    public final NotificationHelper notificationHelper;
    public final Context context;
    /** True when the push came from a push service, false when from the app's MQTT connection. */
    public final boolean fromPushService;

    public PushNotificationHelper(NotificationHelper notificationHelper, Context context, boolean fromPushService) {
        this.notificationHelper = notificationHelper;
        this.context = context;
        this.fromPushService = fromPushService;
    }

    /**
     * A push service's data bundle: PushDataHelper turns it into the payload, which also keeps the
     * bundle's other texts. The first key found decides the kind, in PushDataHelper's order.
     */
    public void handlePushBundle(Bundle bundle) {
        // The payload is built first, and the loop adds only the string entries it lacks, so
        // PushDataHelper's values win over the raw bundle's.
        JsonObject payload = PushDataHelper.buildPayload(bundle);
        for (String key : bundle.keySet()) {
            if (!payload.has(key) && bundle.get(key) instanceof String) {
                payload.addProperty(key, bundle.getString(key));
            }
        }

        // A bundle with several keys is handled by the first one checked here, e.g.
        // leaveApplicationID before messageID. A bundle matching none gets no notification.
        if (bundle.containsKey("leaveApplicationID")) {
            handleLeaveApplication(payload);
        } else if (bundle.containsKey("messageID")) {
            handleMessage(payload);
        } else if (bundle.containsKey("booking")) {
            handleBooking(payload);
        } else if (bundle.containsKey("schedule")) {
            handleSchedule(payload);
        } else if (bundle.containsKey("emergency")) {
            handleEmergency(payload);
        } else if (bundle.containsKey("chat")) {
            handleChat(payload);
        } else if (bundle.containsKey("contactRecordID")) {
            handleContactRecord(payload);
        } else if (bundle.containsKey("leaveReactUrl")) {
            handleLeaveReact(payload);
        } else if (bundle.containsKey("portfolio")) {
            handlePortfolio(payload);
        } else if (bundle.containsKey("isWebView")) {
            handleWebView(payload);
        }
    }

    public void handleLeaveApplication(JsonObject payload) {
        notifyAndRefresh(payload, "leaveApplicationID", null);
    }

    /**
     * Fetches the message for each listed user of this device ("users", a comma list; the signed-in
     * user when absent), then notifies with the new unread count.
     */
    public void handleMessage(JsonObject payload) {
        // A missing "users" key and a JSON null both give an empty list.
        String users = payload.has("users") && !payload.get("users").isJsonNull() ? payload.get("users").getAsString() : "";
        if (users.trim().isEmpty()) {
            AppUser user = AppUser.getDefaultUser();
            users = user != null ? Integer.toString(user.userID) : "";
        }
        // Throws when messageID is missing or isn't a number.
        int messageID = payload.get("messageID").getAsInt();
        // Blank entries and users not signed in on this device are skipped. A non-numeric ID
        // throws NumberFormatException.
        for (String id : users.split(",")) {
            if (id.trim().isEmpty() || AppUser.findUser(Integer.parseInt(id.trim())) == null) {
                continue;
            }
            // There is one fetch per user, and both outcomes notify, so a failed fetch still shows
            // the push. All the users share one notification ID, so the last notification replaces
            // the others.
            AppManager.getMessageDetail(messageID, Integer.parseInt(id.trim()), new AppManager.CompletionCallback() {
                @Override
                public void onSuccess() {
                    notifyAndRefresh(payload, "messageID", null);
                }

                @Override
                public void onFailure() {
                    notifyAndRefresh(payload, "messageID", null);
                }
            });
        }
    }

    public void handleBooking(JsonObject payload) {
        notifyAndRefresh(payload, "booking", null);
    }

    public void handleSchedule(JsonObject payload) {
        // Throws when substituteScheduleID is missing.
        Intent popup = new Intent(context, SchedulePopupActivity.class)
                .putExtra("substituteScheduleID", payload.get("substituteScheduleID").getAsInt());
        notifyAndRefresh(payload, "substituteScheduleID", popup);
    }

    public void handleEmergency(JsonObject payload) {
        // Throws when recordID is missing.
        Intent popup = new Intent(context, ReceiveEmergencyActivity.class)
                .putExtra("recordID", payload.get("recordID").getAsInt());
        notifyAndRefresh(payload, "recordID", popup);
    }

    /** Stores the chat message of the payload, then tells the chat list. */
    public void handleChat(JsonObject payload) {
        // The message is stored before the broadcast, so the chat list can find it when told.
        ChatMessages.createOrUpdateMessage(AppUser.getDefaultUser(), payload);
        notificationHelper.sendAppBroadcast(CHAT_PUSH_ACTION);
        // Notifications are keyed by groupID, giving one notification per chat group.
        notifyAndRefresh(payload, "groupID", null);
    }

    public void handleContactRecord(JsonObject payload) {
        notifyAndRefresh(payload, "contactRecordID", null);
    }

    public void handleLeaveReact(JsonObject payload) {
        notifyAndRefresh(payload, "leaveReactUrl", null);
    }

    public void handlePortfolio(JsonObject payload) {
        notifyAndRefresh(payload, "portfolio", null);
    }

    /** A web page's push: its "path" is the page that a tap opens, one notification a page. */
    public void handleWebView(JsonObject payload) {
        notifyAndRefresh(payload, "path", null);
    }

    /**
     * Shows the payload's notification and broadcasts PUSH_ACTION. Pushes with the same key and
     * value (e.g. the same message) share one notification. popup, when given, is opened at once
     * as the notification's full-screen intent.
     */
    private void notifyAndRefresh(JsonObject payload, String key, Intent popup) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
            // Every value is put in as text. getAsString throws on a nested object, so the payload
            // may hold only primitives and nulls.
            extras.putString(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
        }
        // The title falls back to the app's label, and the content falls back to messageTitle,
        // then to an empty string. Empty strings count as missing.
        String title = text(payload, "title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        String content = text(payload, "content", text(payload, "messageTitle", ""));
        NotificationCompat.Builder builder = notificationHelper.buildNotification(title, content, extras);
        if (popup != null) {
            popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes pushes for the same popup activity
            // share one PendingIntent, whose extras the latest push replaces. FLAG_IMMUTABLE is
            // required on newer Android.
            builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, popup,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
        }
        // The same key and value give the same ID, e.g. "messageID:42", so a repeated push
        // replaces its notification. A missing value gives "key:", which all such pushes share.
        int notificationID = (key + ":" + text(payload, key, "")).hashCode();
        notificationHelper.showNotification(notificationID, builder, Messages.countAllUnreadMessages());
        notificationHelper.sendAppBroadcast(PUSH_ACTION);
    }

    private static String text(JsonObject payload, String key, String fallback) {
        JsonElement value = payload.get(key);
        // getAsString throws when the value is an object.
        return value != null && !value.isJsonNull() && !value.getAsString().isEmpty() ? value.getAsString() : fallback;
    }
}
