package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

import java.io.Serializable;

/**
 * The chat groups of the signed-in user (/api/getChatGroups); handed to ChatService in an intent.
 */
@Table(name = "ChatGroups")
public class ChatGroups extends Model implements Serializable {

    @Column(name = "groupID", unique = true) public int groupID;

    public static void handleJSONArray(JsonArray array) {
        DatabaseManager.replaceModels(ChatGroups.class, ChatGroups::new, array);
    }
}
