/*
 * Stores the signed-in user's chat contacts locally, replacing them from the server's list, and
 * finds one of them by userID.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The users the signed-in user can chat with (/api/getChatContacts).
 */
@Table(name = "ChatUsers")
public class ChatUsers extends Model {

    @Column(name = "userID", unique = true) public int userID;
    /** A chat administrator may create groups. */
    @Column(name = "isAdmin") public boolean isAdmin;

    public static void handleJSONArray(JsonArray array) {
        DatabaseManager.replaceModels(ChatUsers.class, ChatUsers::new, array);
    }

    public static ChatUsers findUser(int userID) {
        // Returns null when the user is not among the stored contacts; userID is unique, so at
        // most one row matches.
        return new Select().from(ChatUsers.class).where("userID = ?", userID).executeSingle();
    }
}
