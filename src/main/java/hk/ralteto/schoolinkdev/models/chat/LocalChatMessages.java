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

    /**
     * Puts every message still sending or failed back to waiting, so it is sent again; called
     * after the server's list was fetched.
     */
    public static void resetAllPending() {
        List<LocalChatMessages> messages = new Select().from(LocalChatMessages.class).where("deliveryStatus <> ?", 0).execute();
        for (LocalChatMessages message : messages) {
            message.deliveryStatus = 0;
            message.save();
        }
    }
}
