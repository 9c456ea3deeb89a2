/*
 * Stores chat messages from the server in a local table keyed by messageID, and answers the
 * conversation screens' queries. Incoming batches pass through handleJSONArray, which upserts each
 * one via createOrUpdateMessage inside a single transaction. getLastUpdateTime gives the newest
 * stored time, so the next fetch can ask only for later messages. Reading is paged by
 * getGroupMessagesPaging. Read state lives in isRead: getUnreadMessageIDs gathers the unread IDs
 * per group and markAllRead sets the flag.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat message from the server (/api/getChatMessages, /api/createChatMessage, a chat push or the
 * chat MQTT topic); userID is its sender.
 */
@Table(name = "ChatMessages")
public class ChatMessages extends Model implements Serializable {

    @Column(name = "messageID", unique = true) public int messageID;
    @Column(name = "groupID") public int groupID;
    @Column(name = "userID") public int userID;
    @Column(name = "content") public String content;
    @Column(name = "attachmentName") public String attachmentName;
    @Column(name = "attachmentType") public String attachmentType;
    @Column(name = "attachmentPath") public String attachmentPath;
    @Column(name = "attachmentThumbPath") public String attachmentThumbPath;
    @Column(name = "lastUpdateTime") public String lastUpdateTime;
    @Column(name = "status") public String status;
    @Column(name = "createTime") public String createTime;
    /** Read by the signed-in user. */
    @Column(name = "isRead") public boolean isRead;
    @Column(name = "senderNameEng") public String senderNameEng;
    @Column(name = "senderNameChi") public String senderNameChi;
    @Column(name = "senderNameSChi") public String senderNameSChi;

    /** Messages a page of the conversation holds. */
    public static final int PAGE_SIZE = 30;

    /**
     * The newest update time stored, so only newer messages are asked for; a fixed early time
     * while none is stored.
     */
    public static String getLastUpdateTime() {
        ChatMessages message = new Select().from(ChatMessages.class).orderBy("lastUpdateTime DESC").executeSingle();
        // With no stored message, or a newest one lacking a time, the fallback makes the first
        // fetch ask for everything from that early time on.
        return message != null && message.lastUpdateTime != null ? message.lastUpdateTime : "2010-01-01 00:00:00";
    }

    public static void handleJSONArray(AppUser user, JsonArray array) {
        // The batch runs in one transaction, and setTransactionSuccessful is reached only when
        // every element was written. On an exception, endTransaction closes the transaction
        // without committing it, and the error is only printed.
        ActiveAndroid.beginTransaction();
        try {
            for (JsonElement element : array) {
                createOrUpdateMessage(user, element.getAsJsonObject());
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /** Inserts or updates the message, keyed by messageID, as seen by the signed-in user. */
    public static ChatMessages createOrUpdateMessage(AppUser user, JsonObject data) {
        ChatMessages message = new Select().from(ChatMessages.class)
                .where("messageID = ?", data.get("messageID").getAsInt()).executeSingle();
        message = APIHelper.fillModel(message != null ? message : new ChatMessages(), data);
        message.save();
        return message;
    }

    public static int countAllUnread() {
        // Counts the unread messages of every group together, not of one conversation.
        return new Select().from(ChatMessages.class).where("isRead = 0").count();
    }

    /** The group's messages from the offset'th newest on, at most a page of them, newest first. */
    public static List<ChatMessages> getGroupMessagesPaging(int groupID, int offset) {
        List<ChatMessages> all = new Select().from(ChatMessages.class).where("groupID = ?", groupID)
                .orderBy("createTime DESC, messageID DESC").execute();
        // Both bounds are clamped to the list size. For example, 70 messages with offset 60 give
        // items 60 to 69 (10 messages), and offset 90 gives an empty list. The copy detaches the
        // result from the full list's view.
        return new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE_SIZE, all.size())));
    }

    public static List<Integer> getUnreadMessageIDs(int groupID) {
        List<Integer> ids = new ArrayList<>();
        for (ChatMessages message : new Select().from(ChatMessages.class).where("groupID = ? AND isRead = 0", groupID).execute()) {
            ids.add(message.messageID);
        }
        return ids;
    }

    public static void markAllRead(List<Integer> messageIDs) {
        // IDs with no stored message are skipped, and each message that is found is saved on its
        // own.
        for (int messageID : messageIDs) {
            ChatMessages message = new Select().from(ChatMessages.class).where("messageID = ?", messageID).executeSingle();
            if (message != null) {
                message.isRead = true;
                message.save();
            }
        }
    }

    public String getSenderName() {
        return LanguageHelper.getLocalizedText(senderNameEng, senderNameChi, senderNameSChi);
    }
}
