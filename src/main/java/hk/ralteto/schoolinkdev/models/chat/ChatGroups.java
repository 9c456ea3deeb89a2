package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

import java.io.Serializable;
import java.util.List;

/**
 * The chat groups of the signed-in user (/api/getChatGroups); handed to ChatService in an intent.
 */
@Table(name = "ChatGroups")
public class ChatGroups extends Model implements Serializable {

    /**
     * At most one row per groupID.
     */
    @Column(name = "groupID", unique = true) public int groupID;
    @Column(name = "groupName") public String groupName;
    @Column(name = "groupImage") public String groupImage;
    /** Whether the signed-in user, whose groups these are, administers the group. */
    @Column(name = "isAdmin") public boolean isAdmin;
    @Column(name = "unreadCount") public int unreadCount;
    @Column(name = "lastUpdateTime") public String lastUpdateTime;

    /**
     * Takes the server's whole group list.
     */
    public static void handleJSONArray(JsonArray array) {
        DatabaseManager.replaceModels(ChatGroups.class, ChatGroups::new, array);
    }

    /** The groups with the latest activity first. */
    public static List<ChatGroups> getAllGroups() {
        // lastUpdateTime is compared as text, which follows time order only while every value has
        // the same fixed-width layout.
        return new Select().from(ChatGroups.class).orderBy("lastUpdateTime DESC").execute();
    }

    /** The groups whose name contains the text. */
    public static List<ChatGroups> getAllGroups(String query) {
        // Matches the text anywhere in the name, through LIKE wildcards on both sides.
        return new Select().from(ChatGroups.class).where("groupName LIKE ?", "%" + query + "%")
                .orderBy("lastUpdateTime DESC").execute();
    }

    /** The group list is the signed-in user's, so the stored flag answers for that user. */
    public boolean isAdmin(int userID) {
        return isAdmin;
    }
}
