package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;

import java.util.List;

/**
 * A contact record a parent sent the school about a student (/api/contactGetRecords), kept for
 * the history screens. It is read once readTime is set (by /api/contactMarkRecord).
 */
@Table(name = "ContactRecords")
public class ContactRecords extends Model {

    @Column(name = "recordID", unique = true) public int recordID;
    @Column(name = "submitUserID") public int submitUserID;
    @Column(name = "relatedUserID") public int relatedUserID;
    @Column(name = "relatedUser") public String relatedUser;
    @Column(name = "content") public String content;
    @Column(name = "attachmentFile") public String attachmentFile;
    @Column(name = "createTime") public String createTime;
    @Column(name = "lastUpdateTime") public String lastUpdateTime;
    @Column(name = "readTime") public String readTime;
    @Column(name = "readUserID") public int readUserID;

    /** Replaces the stored records with the server's list. */
    public static void handleJsonArray(JsonArray array) {
        // The whole table is replaced. Records missing from the list are dropped, but a bad entry
        // keeps all the old rows.
        DatabaseManager.replaceModels(ContactRecords.class, ContactRecords::new, array);
    }

    /** Stores one record, replacing the one with its recordID. */
    public static void handleJsonObject(JsonObject data) {
        // Missing recordID throws a NullPointerException. An existing row is updated in place and
        // keeps its local id.
        ContactRecords record = findRecord(data.get("recordID").getAsInt());
        APIHelper.fillModel(record != null ? record : new ContactRecords(), data).save();
    }

    public static ContactRecords findRecord(int recordID) {
        return new Select().from(ContactRecords.class).where("recordID = ?", recordID).executeSingle();
    }

    /** The newest first. */
    public static List<ContactRecords> getAllRecords() {
        // The times are sorted as strings, which is newest first only for a sortable format such
        // as "yyyy-MM-dd HH:mm:ss".
        return new Select().from(ContactRecords.class).orderBy("lastUpdateTime DESC").execute();
    }

    public static int countUnreadRecords() {
        // Null and empty readTime both count as unread, the same rule as isRead.
        return new Select().from(ContactRecords.class).where("readTime IS NULL OR readTime = ?", "").count();
    }

    public boolean isRead() {
        return readTime != null && !readTime.isEmpty();
    }
}
