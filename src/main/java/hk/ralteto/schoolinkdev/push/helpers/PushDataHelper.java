/*
 * Turns the string extras of a push bundle into a JSON payload whose shape depends on the push
 * type. The type is chosen by the first marker key found, in a fixed order, so a bundle with
 * several markers takes the earliest branch. A bundle with no marker gives an empty object.
 * Numeric IDs are parsed from strings, so a missing or non-numeric value throws
 * NumberFormatException.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class PushDataHelper {

    public static JsonObject buildPayload(Bundle bundle) {
        JsonObject payload = new JsonObject();
        // Leave pushes store leaveAction under action; for example, a leaveApplicationID of "17"
        // becomes the number 17.
        if (bundle.containsKey("leaveApplicationID")) {
            payload.addProperty("title", bundle.getString("title"));
            payload.addProperty("content", bundle.getString("content"));
            payload.addProperty("action", bundle.getString("leaveAction"));
            payload.addProperty("leaveApplicationID", Integer.parseInt(bundle.getString("leaveApplicationID")));
        } else if (bundle.containsKey("messageID")) {
            int messageID = Integer.parseInt(bundle.getString("messageID"));
            int messageTypeID = Integer.parseInt(bundle.getString("messageTypeID"));
            String messageTitle = bundle.getString("messageTitle");
            // users is copied as a raw string and is not parsed.
            String users = bundle.getString("users");
            // Only the presence of re-alert counts, not its value. When it is present the payload
            // gets re-alert: true; otherwise the key is left out.
            boolean isReAlert = bundle.containsKey("re-alert");

            payload.addProperty("messageID", messageID);
            payload.addProperty("messageTypeID", messageTypeID);
            payload.addProperty("messageTitle", messageTitle);
            payload.addProperty("users", users);


            if (isReAlert) {
                payload.add("re-alert", new JsonPrimitive(true));
            }
        } else if (bundle.containsKey("booking")) {
            // Booking pushes carry only the action, with no title or content.
            payload.addProperty("action", bundle.getString("bookingAction"));
        } else if (bundle.containsKey("schedule")) {
            payload.addProperty("title", bundle.getString("title"));
            payload.addProperty("content", bundle.getString("content"));
            payload.addProperty("action", bundle.getString("scheduleAction"));
            payload.addProperty("substituteScheduleID", Integer.parseInt(bundle.getString("substituteScheduleID")));
        } else if (bundle.containsKey("emergency")) {
            // recordID stays a string, unlike the parsed IDs of the other types.
            payload.addProperty("recordID", bundle.getString("recordID"));
            payload.addProperty("title", bundle.getString("title"));
            payload.addProperty("content", bundle.getString("content"));
        } else if (bundle.containsKey("chat")) {
            // The chat message ID is read from chatMessageID but stored under messageID; groupID
            // and userID must also be numeric.
            payload = new JsonObject();
            payload.addProperty("messageID", Integer.parseInt(bundle.getString("chatMessageID")));
            payload.addProperty("groupID", Integer.parseInt(bundle.getString("groupID")));
            payload.addProperty("userID", Integer.parseInt(bundle.getString("userID")));
            payload.addProperty("content", bundle.getString("content"));
            payload.addProperty("attachmentName", bundle.getString("attachmentName"));
            payload.addProperty("attachmentType", bundle.getString("attachmentType"));
            payload.addProperty("attachmentPath", bundle.getString("attachmentPath"));
            payload.addProperty("attachmentThumbPath", bundle.getString("attachmentThumbPath"));
            // Missing string extras give null, which addProperty stores as a JSON null rather than
            // leaving the key out.
            payload.addProperty("lastUpdateTime", bundle.getString("lastUpdateTime"));
            payload.addProperty("status", bundle.getString("status"));
        } else if (bundle.containsKey("contactRecordID")) {
            payload.addProperty("title", bundle.getString("title"));
            payload.addProperty("content", bundle.getString("content"));
            payload.addProperty("action", bundle.getString("contactAction"));
            payload.addProperty("contactRecordID", Integer.parseInt(bundle.getString("contactRecordID")));
        } else if (bundle.containsKey("leaveReactUrl")) {
            payload.addProperty("title", bundle.getString("title"));
            payload.addProperty("content", bundle.getString("content"));
            payload.addProperty("leaveReactUrl", bundle.getString("leaveReactUrl"));
        } else if (bundle.containsKey("portfolio")) {
            payload.addProperty("title", bundle.getString("title"));
        } else if (bundle.containsKey("isWebView")) {
            payload.addProperty("title", bundle.getString("title"));
            payload.addProperty("path", bundle.getString("path"));
        }
        return payload;
    }
}
