package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A chat message written on this device and not yet accepted by the server. deliveryStatus: 0
 * waiting to be sent, 1 sending, 2 sending failed.
 */
@Table(name = "LocalChatMessages")
public class LocalChatMessages extends Model {

    @Column(name = "userID") public int userID;
    @Column(name = "groupID") public int groupID;
    @Column(name = "content") public String content;
    @Column(name = "attachmentPath") public String attachmentPath;
    @Column(name = "attachmentName") public String attachmentName;
    @Column(name = "deliveryStatus") public int deliveryStatus;
    @Column(name = "senderName") public String senderName;
    /** What the conversation shows under the message until the server accepts it. */
    @Column(name = "statusText") public String statusText;

    /** Stores a new message of the user to the group, waiting to be sent; path is null without an attachment. */
    public static LocalChatMessages createMessage(int userID, String senderName, int groupID, String content, String path,
                                                  String fileName, String statusText) {
        // deliveryStatus is left at the int default 0, so the new message starts as waiting.
        LocalChatMessages message = new LocalChatMessages();
        message.userID = userID;
        message.senderName = senderName;
        message.groupID = groupID;
        message.content = content;
        message.attachmentPath = path;
        message.attachmentName = fileName;
        message.statusText = statusText;
        message.save();
        return message;
    }

    /** The group's unsent messages, newest first. */
    public static List<LocalChatMessages> getGroupMessages(int groupID) {
        // id grows with each insert, so id order is the order the messages were written.
        return new Select().from(LocalChatMessages.class).where("groupID = ?", groupID).orderBy("id DESC").execute();
    }

    /**
     * Puts every message still sending or failed back to waiting, so it is sent again; called
     * after the server's list was fetched.
     */
    public static void resetAllPending() {
        // Matches both 1 (sending) and 2 (failed).
        List<LocalChatMessages> messages = new Select().from(LocalChatMessages.class).where("deliveryStatus <> ?", 0).execute();
        for (LocalChatMessages message : messages) {
            message.deliveryStatus = 0;
            message.save();
        }
    }
}
