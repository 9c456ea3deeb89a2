/*
 * Keeps each received message as one local row per recipient user in the ActiveAndroid "Messages"
 * table, and answers the app's lookups and counts over those rows. Server JSON enters through
 * handleMultipleMessages. It opens one transaction and, for each element, either passes the
 * message to handleSingleMessage, which inserts or updates rows keyed by messageID and userID, or
 * deletes every row with that messageID. The static query builders return an unexecuted From so
 * callers can keep building. The getMessagesFrom… and getUnreadMessagesFromMessageTypes methods
 * add keyword and reply-state filters to such a query. Instance methods derive display text,
 * expiry and reply state from the stored strings and flags, and markAsRead is the only one that
 * writes back.
 */
package hk.ralteto.schoolinkdev.models.message;

import app.wiring.ListStringHelper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance is one stored row, meaning one message as seen by one recipient user. Extending
 * Model supplies save() and the row id, and Serializable lets a whole row be handed around as one
 * object.
 */
@SuppressWarnings("serial")
@Table(name = "Messages")
public class Messages extends Model implements Serializable {

    /**
     * Recipient user of this row; together with messageID it is the key findMessage uses when
     * handleSingleMessage decides between update and insert.
     */
    @Column(name = "userID")
    public int userID;

    /**
     * Shared by every recipient row of the same server message; countRecipients counts rows with
     * this value.
     */
    @Column(name = "messageID")
    public int messageID;

    /**
     * Per-recipient status id from the server, declared unique so findByStatus can return at most
     * one row; handleSingleMessage deletes by messageID plus this value.
     */
    @Column(name = "statusID", unique = true)
    public int statusID;

    /**
     * Links the row to MessageTypes through getMessageType, and is the main filter of the count
     * and query helpers.
     */
    @Column(name = "messageTypeID")
    public int messageTypeID;

    /**
     * May hold two lines, which getTitle splits into localized variants.
     */
    @Column(name = "title")
    public String title;

    @Column(name = "body")
    public String body;

    /**
     * Optional alternate body; getHTML uses it first when it has text.
     */
    @Column(name = "bodyEng")
    public String bodyEng;

    /**
     * Stored as 0 or 1, which is why the SQL filters below compare with isRead = 0.
     */
    @Column(name = "isRead")
    public boolean isRead;

    /**
     * Filled from the "completionTime" key; getSentTime calls isEmpty on it, so it must be
     * non-null when read.
     */
    @Column(name = "sentTime")
    public String sentTime;

    /**
     * Sender names are written only when the server element carries a "sender" object, otherwise
     * an existing row keeps its old values.
     */
    @Column(name = "senderNameEng")
    public String senderNameEng;

    @Column(name = "senderNameChi")
    public String senderNameChi;

    @Column(name = "senderNameSChi")
    public String senderNameSChi;

    /**
     * Drives isExpired and therefore isEditable; read as a date-time string by DateTimeHelper.
     */
    @Column(name = "expiryDate")
    public String expiryDate;

    /**
     * isActualExpired prefers this value and falls back to expiryDate when it is null or empty.
     */
    @Column(name = "actualExpiryDate")
    public String actualExpiryDate;

    @Column(name = "isImportant")
    public boolean isImportant;

    @Column(name = "referenceNumber")
    public String referenceNumber;

    /**
     * Together with hasQuestions, marks a message as expecting a reply in the replied and
     * not-replied filters.
     */
    @Column(name = "isSimpleReply")
    public boolean isSimpleReply;

    /**
     * When set, hasReplyFields and hasUserReplies use hasQuestions and replyTime instead of the
     * five fixed reply groups.
     */
    @Column(name = "isFlexibleReply")
    public boolean isFlexibleReply;

    @Column(name = "hasQuestions")
    public boolean hasQuestions;

    /**
     * Per-recipient reply time; the empty string means not replied, and the SQL filters compare
     * against '' for that reason.
     */
    @Column(name = "replyTime")
    public String replyTime;

    @Column(name = "enableViewReplies")
    public boolean enableViewReplies;

    @Column(name = "isPayment")
    public boolean isPayment;

    @Column(name = "isHomework")
    public boolean isHomework;

    /**
     * Raw string kept as received; isLinkDataJsonArray tests whether it parses as a JSON array.
     */
    @Column(name = "linkData")
    public String linkData;

    // region
    @Column(name = "filePath1")
    public String filePath1;

    /**
     * filePath1 to filePath20 are twenty fixed attachment slots, each paired with the
     * originalFileName of the same number and copied one for one by handleSingleMessage.
     */
    @Column(name = "filePath2")
    public String filePath2;

    @Column(name = "filePath3")
    public String filePath3;

    @Column(name = "filePath4")
    public String filePath4;

    @Column(name = "filePath5")
    public String filePath5;

    @Column(name = "filePath6")
    public String filePath6;

    @Column(name = "filePath7")
    public String filePath7;

    @Column(name = "filePath8")
    public String filePath8;

    @Column(name = "filePath9")
    public String filePath9;

    @Column(name = "filePath10")
    public String filePath10;

    @Column(name = "filePath11")
    public String filePath11;

    @Column(name = "filePath12")
    public String filePath12;

    @Column(name = "filePath13")
    public String filePath13;

    @Column(name = "filePath14")
    public String filePath14;

    @Column(name = "filePath15")
    public String filePath15;

    @Column(name = "filePath16")
    public String filePath16;

    @Column(name = "filePath17")
    public String filePath17;

    @Column(name = "filePath18")
    public String filePath18;

    @Column(name = "filePath19")
    public String filePath19;

    @Column(name = "filePath20")
    public String filePath20;

    /**
     * originalFileName1 to originalFileName20 pair by number with filePath1 to filePath20.
     */
    @Column(name = "originalFileName1")
    public String originalFileName1;

    @Column(name = "originalFileName2")
    public String originalFileName2;

    @Column(name = "originalFileName3")
    public String originalFileName3;

    @Column(name = "originalFileName4")
    public String originalFileName4;

    @Column(name = "originalFileName5")
    public String originalFileName5;

    @Column(name = "originalFileName6")
    public String originalFileName6;

    @Column(name = "originalFileName7")
    public String originalFileName7;

    @Column(name = "originalFileName8")
    public String originalFileName8;

    @Column(name = "originalFileName9")
    public String originalFileName9;

    @Column(name = "originalFileName10")
    public String originalFileName10;

    @Column(name = "originalFileName11")
    public String originalFileName11;

    @Column(name = "originalFileName12")
    public String originalFileName12;

    @Column(name = "originalFileName13")
    public String originalFileName13;

    @Column(name = "originalFileName14")
    public String originalFileName14;

    @Column(name = "originalFileName15")
    public String originalFileName15;

    @Column(name = "originalFileName16")
    public String originalFileName16;

    @Column(name = "originalFileName17")
    public String originalFileName17;

    @Column(name = "originalFileName18")
    public String originalFileName18;

    @Column(name = "originalFileName19")
    public String originalFileName19;

    @Column(name = "originalFileName20")
    public String originalFileName20;
    // endregion

    @Column(name = "replyType")
    public String replyType;

    /**
     * Reply groups 1 to 5 each have a type, title, start and end number and five options; group 1
     * has no digit in its names. An empty type means the group is absent (see hasReplyField1 to
     * hasReplyField5).
     */
    @Column(name = "replyTitle")
    public String replyTitle;

    @Column(name = "replyNumberStart")
    public int replyNumberStart;

    @Column(name = "replyNumberEnd")
    public int replyNumberEnd;

    @Column(name = "replyOption1")
    public String replyOption1;

    @Column(name = "replyOption2")
    public String replyOption2;

    @Column(name = "replyOption3")
    public String replyOption3;

    @Column(name = "replyOption4")
    public String replyOption4;

    @Column(name = "replyOption5")
    public String replyOption5;

    @Column(name = "reply2Type")
    public String reply2Type;

    @Column(name = "reply2Title")
    public String reply2Title;

    @Column(name = "reply2NumberStart")
    public int reply2NumberStart;

    @Column(name = "reply2NumberEnd")
    public int reply2NumberEnd;

    @Column(name = "reply2Option1")
    public String reply2Option1;

    @Column(name = "reply2Option2")
    public String reply2Option2;

    @Column(name = "reply2Option3")
    public String reply2Option3;

    @Column(name = "reply2Option4")
    public String reply2Option4;

    @Column(name = "reply2Option5")
    public String reply2Option5;

    @Column(name = "reply3Type")
    public String reply3Type;

    @Column(name = "reply3Title")
    public String reply3Title;

    @Column(name = "reply3NumberStart")
    public int reply3NumberStart;

    @Column(name = "reply3NumberEnd")
    public int reply3NumberEnd;

    @Column(name = "reply3Option1")
    public String reply3Option1;

    @Column(name = "reply3Option2")
    public String reply3Option2;

    @Column(name = "reply3Option3")
    public String reply3Option3;

    @Column(name = "reply3Option4")
    public String reply3Option4;

    @Column(name = "reply3Option5")
    public String reply3Option5;

    @Column(name = "reply4Type")
    public String reply4Type;

    @Column(name = "reply4Title")
    public String reply4Title;

    @Column(name = "reply4NumberStart")
    public int reply4NumberStart;

    @Column(name = "reply4NumberEnd")
    public int reply4NumberEnd;

    @Column(name = "reply4Option1")
    public String reply4Option1;

    @Column(name = "reply4Option2")
    public String reply4Option2;

    @Column(name = "reply4Option3")
    public String reply4Option3;

    @Column(name = "reply4Option4")
    public String reply4Option4;

    @Column(name = "reply4Option5")
    public String reply4Option5;

    @Column(name = "reply5Type")
    public String reply5Type;

    @Column(name = "reply5Title")
    public String reply5Title;

    @Column(name = "reply5NumberStart")
    public int reply5NumberStart;

    @Column(name = "reply5NumberEnd")
    public int reply5NumberEnd;

    @Column(name = "reply5Option1")
    public String reply5Option1;

    @Column(name = "reply5Option2")
    public String reply5Option2;

    @Column(name = "reply5Option3")
    public String reply5Option3;

    @Column(name = "reply5Option4")
    public String reply5Option4;

    @Column(name = "reply5Option5")
    public String reply5Option5;

    /**
     * userReply to userReply5 hold this recipient's answer to reply groups 1 to 5; they come from
     * the status object, not the message, so they differ between recipient rows.
     */
    @Column(name = "userReply")
    public String userReply;

    @Column(name = "userReply2")
    public String userReply2;

    @Column(name = "userReply3")
    public String userReply3;

    @Column(name = "userReply4")
    public String userReply4;

    @Column(name = "userReply5")
    public String userReply5;

    /**
     * Taken from the per-recipient status object; getLastUpdateTime orders by it to find the
     * newest row of a user.
     */
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    @Column(name = "sentToGroups")
    public String sentToGroups;

    @Column(name = "shareLink")
    public String shareLink;

    /**
     * Required for isEditable to return true.
     */
    @Column(name = "modifyBeforeDeadline")
    public boolean modifyBeforeDeadline;

    /**
     * Holds the server status string; handleMultipleMessages only stores rows whose status is
     * Completed or Draft.
     */
    @Column(name = "status")
    public String status;

    // To indicate the status of DRAFT for messages
    public static final String STATUS_DRAFT = "Draft";

    /**
     * handleMultipleMessages keeps messages with this status or STATUS_DRAFT and deletes any
     * other.
     */
    public static final String STATUS_COMPLETED = "Completed";

    @SuppressWarnings("unused")
    public static final String STATUS_DELETED = "Deleted";

    /**
     * Lookup by the unique statusID; executeSingle yields null when no row matches.
     */
    public static Messages findByStatus(int statusID) {
        return new Select()
                .from(Messages.class)
                .where("statusID = ?", statusID).executeSingle();
    }

    /**
     * Returns null when the user has no row for the message, and handleSingleMessage relies on
     * that null to create a new row.
     */
    public static Messages findMessage(int messageID, int userID) {
        return new Select()
                .from(Messages.class)
                .where("messageID = ? AND userID = ?", messageID, userID)
                .executeSingle();
    }

    /**
     * userIDs is a list string handed to ListStringHelper.inList to build the IN (...) part;
     * messageID binds the only placeholder.
     */
    public static List<Messages> findMessageByUserIDs(int messageID, String userIDs) {
        return new Select()
                .from(Messages.class)
                .where(ListStringHelper.inList("messageID = ? AND userID IN (", userIDs, ")"), messageID)
                .execute();
    }

    /**
     * Spans every user and returns rows with the highest statusID first.
     */
    public static List<Messages> getAllUnreadMessages() {
        return new Select()
                .from(Messages.class)
                .where("isRead = 0")
                .orderBy("statusID DESC")
                .execute();
    }

    /**
     * Returns the query unexecuted so callers can pass it to the filter helpers below or add
     * ordering before running it.
     */
    public static From getByUserID(int messageTypeID, int userID) {
        return new Select()
                .from(Messages.class)
                .where("messageTypeID = ? AND userID = ?", messageTypeID, userID);
    }

    public static From getByUserIDs(int messageTypeID, String userIDs) {
        return new Select()
                .from(Messages.class)
                .where(ListStringHelper.inList("messageTypeID = ? AND userID IN ( ", userIDs, " )"), messageTypeID);
    }

    /**
     * The columns string given to Select limits which columns the query returns.
     */
    public static From getByUserIDsAndColumns(int messageTypeID, String userIDs, String columns){
        return new Select(columns)
                .from(Messages.class)
                .where(ListStringHelper.inList("messageTypeID = ? AND userID IN ( ", userIDs, " )"), messageTypeID);
    }

    /**
     * The newest row is found by string ordering, which matches time order only while every value
     * has the same fixed-width year-month-day hour-minute-second layout as the fallback below.
     */
    public static String getLastUpdateTime(int userID) {
        Messages message = new Select()
                .from(Messages.class)
                .where("userID = ?", userID)
                .orderBy("lastUpdateTime DESC")
                .executeSingle();

        if (message != null) {
            return message.lastUpdateTime;
        }

        // Fixed fallback so callers get a timestamp string even for a user with no stored rows.
        return "2010-01-01 00:00:00";
    }

    /**
     * With a null or empty keyword only the ID filter is added. Otherwise the three LIKE
     * placeholders for title, body and referenceNumber each get the same pattern built from the
     * keyword, in that order.
     */
    public static From getMessagesFromMarkedMessage(From query, String selectedMessageIDs, String keyword) {
        if (keyword != null && keyword.length() > 0) {
            return query
                    .where(ListStringHelper.inList("messageID IN (", selectedMessageIDs, ") AND (title LIKE ? OR body LIKE ? OR referenceNumber LIKE ?)"),
                            ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"));
        } else {
            // The IDs are written into the SQL text with no bound argument, so selectedMessageIDs
            // must already be in comma-separated form for the IN list.
            return query.where("messageID IN (" + selectedMessageIDs + ")");
        }
    }

    /**
     * With a null or empty keyword the query is returned unchanged, so every row it already
     * selects stays.
     */
    public static From getMessagesFromMessageType(From query, String keyword) {
        if (keyword != null && keyword.length() > 0) {
            return query
                    .where("(title LIKE ? OR body LIKE ? OR referenceNumber LIKE ?)",
                            ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"));
        } else {
            return query;
        }
    }

    /**
     * Selects rows that expect a reply (hasQuestions or isSimpleReply) and whose replyTime is
     * exactly ''. Under SQL comparison a NULL replyTime matches neither this filter nor the
     * replied one.
     */
    public static From getMessagesFromNotRepliedMessage(From query, String keyword) {
        if (keyword != null && keyword.length() > 0) {
            return query
                    .where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ? AND (title LIKE ? OR body LIKE ? OR referenceNumber LIKE ?)", "",
                            ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"));
        } else {
            return query.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ?", "");
        }
    }

    /**
     * Mirror of the not-replied filter: the same reply-expecting rows, but with replyTime
     * different from ''.
     */
    public static From getMessagesFromRepliedMessage(From query, String keyword) {
        if (keyword != null && keyword.length() > 0) {
            return query
                    .where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND (title LIKE ? OR body LIKE ? OR referenceNumber LIKE ?)", "",
                            ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"));
        } else {
            return query.where("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ?", "");
        }
    }

    /**
     * Bound arguments follow placeholder order: '' for replyTime first, then the three LIKE
     * patterns; the excluded message IDs are built into the text and take no placeholder.
     */
    public static From getMessagesFromRepliedMessageNotIn(From query, String keyword, String selectedMessageIDs) {
        if (keyword != null && keyword.length() > 0) {
            return query
                    .where(ListStringHelper.inList("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND (title LIKE ? OR body LIKE ? OR referenceNumber LIKE ?) AND messageID NOT IN (", selectedMessageIDs, ")")
                    , "", ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"));
        } else {
            return query.where(ListStringHelper.inList("(hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ? AND messageID NOT IN (", selectedMessageIDs, ")"), "");
        }
    }

    /**
     * Returns the unread rows themselves, not a count, for one message type and a list of users.
     */
    public static List getUnreadMessage(int messageTypeID, String userIDs) {
        return new Select()
                .from(Messages.class)
                .where(ListStringHelper.inList("isRead = 0 AND messageTypeID = ? AND userID IN (", userIDs, ")"), messageTypeID)
                .execute();
    }

    /**
     * Always restricts to unread rows; the keyword, when non-empty, adds the same three LIKE
     * filters as the other helpers.
     */
    public static From getUnreadMessagesFromMessageTypes(From query, String keyword) {
        if (keyword != null && keyword.length() > 0) {
            return query
                    .where("isRead = 0 AND (title LIKE ? OR body LIKE ? OR referenceNumber LIKE ?)",
                            ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"), ListStringHelper.inList("%", keyword, "%"));
        } else {
            return query.where("isRead = 0");
        }
    }

    /**
     * Turns each comma-separated token into a placeholder and binds the tokens in order: "3,7,12"
     * becomes "userID IN (?,?,?)" with arguments "3", "7" and "12".
     */
    public static void removeAllUserMessages(String userIDs) {
        new Delete()
                .from(Messages.class)
                .where("userID IN (" + userIDs.replaceAll("[^,]+", "?") + ")", (Object[]) userIDs.split(","))
                .execute();
    }

    /**
     * Deletes this user's rows whose messageTypeID is in neither the general nor the course type
     * list. The general list is appended to the SQL text directly, the course list goes through
     * inClauseBuilder, and only user.userID is bound.
     */
    public static void removeNonExistingMessages(AppUser user, AppUserTypes generalTypes, AppUserTypes courseTypes){
        new Delete()
                .from(Messages.class)
                .where(ListStringHelper.inClauseBuilder(
                        new StringBuilder("userID = ? AND messageTypeID NOT IN (").append(generalTypes.messageTypes).append(") AND messageTypeID NOT IN ("), courseTypes.messageTypes, ")")
                        , user.userID
                )
                .execute();
    }

    /**
     * Each array element must carry a "message" object and a "messageStatus" array, and may carry
     * a "sender" object.
     */
    public static void handleMultipleMessages(int messageTypeID, JsonArray listMessage) {

        // All deletes and saves of the batch run in one transaction, so the batch is committed or
        // rolled back as a whole.
        ActiveAndroid.beginTransaction();

        try {

            for (int mm = 0; mm < listMessage.size(); mm++) {
                JsonObject totalJson = listMessage.get(mm).getAsJsonObject();
                JsonObject message = totalJson.getAsJsonObject("message");
                JsonArray messageStatus = totalJson.getAsJsonArray("messageStatus");
                // A missing sender is passed on as null, which leaves the sender names of existing
                // rows untouched.
                JsonObject sender = totalJson.has("sender") ? totalJson.get("sender").getAsJsonObject() : null;

                // Delete if the message is not of completed / draft status
                if (message.get("status").getAsString().equals(Messages.STATUS_COMPLETED) ||
                        message.get("status").getAsString().equals(Messages.STATUS_DRAFT)) {
                    // Completed and Draft messages are inserted or updated per recipient status
                    // entry.
                    handleSingleMessage(message, messageStatus, sender);
                } else {
                    // Any other status removes every local row of this messageID, across all users
                    // and status ids.
                    new Delete().from(Messages.class).where("messageID = ?", message.get("messageID").getAsInt()).execute();
                }
            }

            // Reached only when no exception escaped the loop. For example, a message element
            // without "status" makes get return null, the call on it throws, the catch below runs,
            // and endTransaction rolls the whole batch back.
            ActiveAndroid.setTransactionSuccessful();

        } catch (Exception e) {
            // The exception is only printed, so callers get no signal that the batch was
            // discarded.
            e.printStackTrace();
        } finally {
            // Runs on both paths, committing when the transaction was marked successful and
            // rolling back otherwise.
            ActiveAndroid.endTransaction();
        }

    }

    /**
     * Handles one server message by walking its status entries, one per recipient. Each entry
     * either deletes that recipient's row or writes a full copy of the message fields plus the
     * per-recipient fields into it.
     */
    public static void handleSingleMessage(JsonObject message, JsonArray messageStatus, JsonObject sender) throws JSONException {
        int messageID = message.get("messageID").getAsInt();

        for (int s = 0; s < messageStatus.size(); s++) {
            JsonObject status = messageStatus.get(s).getAsJsonObject();
            // A deleted status entry removes only the row matching both messageID and statusID and
            // never creates one.
            if (status.get("isDeleted").getAsInt() == 1) {
                int statusID = status.get("statusID").getAsInt();
                new Delete().from(Messages.class).where("messageID = ? AND statusID = ?", messageID, statusID).execute();
            } else {

                // appUserID, read, statusID, messageTypeID, title and body are read without a
                // fallback; Gson's get returns null for an absent key, so a missing one throws
                // here.
                int userID = status.get("appUserID").getAsInt();
                boolean isRead = (status.get("read").getAsInt() == 1);
                // Optional flags go through getIntOrZero and compare with 1, so any other value,
                // including 2, leaves the flag false.
                boolean isImportant = (APIHelper.getIntOrZero(message.get("important")) == 1);
                boolean isSimpleReply = (APIHelper.getIntOrZero(message.get("isSimpleReply")) == 1);
                boolean enableViewReplies = (APIHelper.getIntOrZero(message.get("enableViewReplies")) == 1);
                boolean isPayment = (APIHelper.getIntOrZero(message.get("isPaymentMessage")) == 1);
                // Insert-or-update keyed by (messageID, userID): an existing row keeps its id, so
                // save() updates it instead of adding a duplicate.
                Messages newMessage = findMessage(messageID, userID);

                if (newMessage == null) {
                    newMessage = new Messages();
                }
                newMessage.userID = userID;
                newMessage.messageID = messageID;
                // statusID is rewritten on every update, so an existing row follows the server's
                // current status id.
                newMessage.statusID = status.get("statusID").getAsInt();
                newMessage.messageTypeID = message.get("messageTypeID").getAsInt();
                newMessage.title = message.get("title").getAsString();
                newMessage.body = message.get("body").getAsString();
                newMessage.bodyEng = APIHelper.getStringOrEmpty(message.get("bodyEng"));
                newMessage.isRead = isRead;
                // The stored sentTime is the server's completion time, not a separate sent field.
                newMessage.sentTime = APIHelper.getStringOrEmpty(message.get("completionTime"));
                newMessage.expiryDate = APIHelper.getStringOrEmpty(message.get("expiryDate"));
                newMessage.actualExpiryDate = APIHelper.getStringOrEmpty(message.get("actualExpiryDate"));
                newMessage.isImportant = isImportant;
                newMessage.referenceNumber = APIHelper.getStringOrEmpty(message.get("referenceNumber"));
                newMessage.isSimpleReply = isSimpleReply;
                newMessage.enableViewReplies = enableViewReplies;
                newMessage.isPayment = isPayment;
                newMessage.linkData = APIHelper.getStringOrEmpty(message.get("linkData"));

                // region ATTACHED FILES PATH
                newMessage.filePath1 = APIHelper.getStringOrEmpty(message.get("filePath1"));
                newMessage.filePath2 = APIHelper.getStringOrEmpty(message.get("filePath2"));
                newMessage.filePath3 = APIHelper.getStringOrEmpty(message.get("filePath3"));
                newMessage.filePath4 = APIHelper.getStringOrEmpty(message.get("filePath4"));
                newMessage.filePath5 = APIHelper.getStringOrEmpty(message.get("filePath5"));
                newMessage.filePath6 = APIHelper.getStringOrEmpty(message.get("filePath6"));
                newMessage.filePath7 = APIHelper.getStringOrEmpty(message.get("filePath7"));
                newMessage.filePath8 = APIHelper.getStringOrEmpty(message.get("filePath8"));
                newMessage.filePath9 = APIHelper.getStringOrEmpty(message.get("filePath9"));
                newMessage.filePath10 = APIHelper.getStringOrEmpty(message.get("filePath10"));
                newMessage.filePath11 = APIHelper.getStringOrEmpty(message.get("filePath11"));
                newMessage.filePath12 = APIHelper.getStringOrEmpty(message.get("filePath12"));
                newMessage.filePath13 = APIHelper.getStringOrEmpty(message.get("filePath13"));
                newMessage.filePath14 = APIHelper.getStringOrEmpty(message.get("filePath14"));
                newMessage.filePath15 = APIHelper.getStringOrEmpty(message.get("filePath15"));
                newMessage.filePath16 = APIHelper.getStringOrEmpty(message.get("filePath16"));
                newMessage.filePath17 = APIHelper.getStringOrEmpty(message.get("filePath17"));
                newMessage.filePath18 = APIHelper.getStringOrEmpty(message.get("filePath18"));
                newMessage.filePath19 = APIHelper.getStringOrEmpty(message.get("filePath19"));
                newMessage.filePath20 = APIHelper.getStringOrEmpty(message.get("filePath20"));
                // endregion

                // region ORIGINAL FILE NAMES
                newMessage.originalFileName1 = APIHelper.getStringOrEmpty(message.get("originalFileName1"));
                newMessage.originalFileName2 = APIHelper.getStringOrEmpty(message.get("originalFileName2"));
                newMessage.originalFileName3 = APIHelper.getStringOrEmpty(message.get("originalFileName3"));
                newMessage.originalFileName4 = APIHelper.getStringOrEmpty(message.get("originalFileName4"));
                newMessage.originalFileName5 = APIHelper.getStringOrEmpty(message.get("originalFileName5"));
                newMessage.originalFileName6 = APIHelper.getStringOrEmpty(message.get("originalFileName6"));
                newMessage.originalFileName7 = APIHelper.getStringOrEmpty(message.get("originalFileName7"));
                newMessage.originalFileName8 = APIHelper.getStringOrEmpty(message.get("originalFileName8"));
                newMessage.originalFileName9 = APIHelper.getStringOrEmpty(message.get("originalFileName9"));
                newMessage.originalFileName10 = APIHelper.getStringOrEmpty(message.get("originalFileName10"));
                newMessage.originalFileName11 = APIHelper.getStringOrEmpty(message.get("originalFileName11"));
                newMessage.originalFileName12 = APIHelper.getStringOrEmpty(message.get("originalFileName12"));
                newMessage.originalFileName13 = APIHelper.getStringOrEmpty(message.get("originalFileName13"));
                newMessage.originalFileName14 = APIHelper.getStringOrEmpty(message.get("originalFileName14"));
                newMessage.originalFileName15 = APIHelper.getStringOrEmpty(message.get("originalFileName15"));
                newMessage.originalFileName16 = APIHelper.getStringOrEmpty(message.get("originalFileName16"));
                newMessage.originalFileName17 = APIHelper.getStringOrEmpty(message.get("originalFileName17"));
                newMessage.originalFileName18 = APIHelper.getStringOrEmpty(message.get("originalFileName18"));
                newMessage.originalFileName19 = APIHelper.getStringOrEmpty(message.get("originalFileName19"));
                newMessage.originalFileName20 = APIHelper.getStringOrEmpty(message.get("originalFileName20"));
                // endregion

                // region SIMPLE REPLIES
                newMessage.replyType = APIHelper.getStringOrEmpty(message.get("replyType"));
                newMessage.replyTitle = APIHelper.getStringOrEmpty(message.get("replyTitle"));
                newMessage.replyNumberStart = APIHelper.getIntOrZero(message.get("replyNumberStart"));
                newMessage.replyNumberEnd = APIHelper.getIntOrZero(message.get("replyNumberEnd"));
                newMessage.replyOption1 = APIHelper.getStringOrEmpty(message.get("replyOption1"));
                newMessage.replyOption2 = APIHelper.getStringOrEmpty(message.get("replyOption2"));
                newMessage.replyOption3 = APIHelper.getStringOrEmpty(message.get("replyOption3"));
                newMessage.replyOption4 = APIHelper.getStringOrEmpty(message.get("replyOption4"));
                newMessage.replyOption5 = APIHelper.getStringOrEmpty(message.get("replyOption5"));
                newMessage.reply2Type = APIHelper.getStringOrEmpty(message.get("reply2Type"));
                newMessage.reply2Title = APIHelper.getStringOrEmpty(message.get("reply2Title"));
                newMessage.reply2NumberStart = APIHelper.getIntOrZero(message.get("reply2NumberStart"));
                newMessage.reply2NumberEnd = APIHelper.getIntOrZero(message.get("reply2NumberEnd"));
                newMessage.reply2Option1 = APIHelper.getStringOrEmpty(message.get("reply2Option1"));
                newMessage.reply2Option2 = APIHelper.getStringOrEmpty(message.get("reply2Option2"));
                newMessage.reply2Option3 = APIHelper.getStringOrEmpty(message.get("reply2Option3"));
                newMessage.reply2Option4 = APIHelper.getStringOrEmpty(message.get("reply2Option4"));
                newMessage.reply2Option5 = APIHelper.getStringOrEmpty(message.get("reply2Option5"));
                newMessage.reply3Type = APIHelper.getStringOrEmpty(message.get("reply3Type"));
                newMessage.reply3Title = APIHelper.getStringOrEmpty(message.get("reply3Title"));
                newMessage.reply3NumberStart = APIHelper.getIntOrZero(message.get("reply3NumberStart"));
                newMessage.reply3NumberEnd = APIHelper.getIntOrZero(message.get("reply3NumberEnd"));
                newMessage.reply3Option1 = APIHelper.getStringOrEmpty(message.get("reply3Option1"));
                newMessage.reply3Option2 = APIHelper.getStringOrEmpty(message.get("reply3Option2"));
                newMessage.reply3Option3 = APIHelper.getStringOrEmpty(message.get("reply3Option3"));
                newMessage.reply3Option4 = APIHelper.getStringOrEmpty(message.get("reply3Option4"));
                newMessage.reply3Option5 = APIHelper.getStringOrEmpty(message.get("reply3Option5"));
                newMessage.reply4Type = APIHelper.getStringOrEmpty(message.get("reply4Type"));
                newMessage.reply4Title = APIHelper.getStringOrEmpty(message.get("reply4Title"));
                newMessage.reply4NumberStart = APIHelper.getIntOrZero(message.get("reply4NumberStart"));
                newMessage.reply4NumberEnd = APIHelper.getIntOrZero(message.get("reply4NumberEnd"));
                newMessage.reply4Option1 = APIHelper.getStringOrEmpty(message.get("reply4Option1"));
                newMessage.reply4Option2 = APIHelper.getStringOrEmpty(message.get("reply4Option2"));
                newMessage.reply4Option3 = APIHelper.getStringOrEmpty(message.get("reply4Option3"));
                newMessage.reply4Option4 = APIHelper.getStringOrEmpty(message.get("reply4Option4"));
                newMessage.reply4Option5 = APIHelper.getStringOrEmpty(message.get("reply4Option5"));
                newMessage.reply5Type = APIHelper.getStringOrEmpty(message.get("reply5Type"));
                newMessage.reply5Title = APIHelper.getStringOrEmpty(message.get("reply5Title"));
                newMessage.reply5NumberStart = APIHelper.getIntOrZero(message.get("reply5NumberStart"));
                newMessage.reply5NumberEnd = APIHelper.getIntOrZero(message.get("reply5NumberEnd"));
                newMessage.reply5Option1 = APIHelper.getStringOrEmpty(message.get("reply5Option1"));
                newMessage.reply5Option2 = APIHelper.getStringOrEmpty(message.get("reply5Option2"));
                newMessage.reply5Option3 = APIHelper.getStringOrEmpty(message.get("reply5Option3"));
                newMessage.reply5Option4 = APIHelper.getStringOrEmpty(message.get("reply5Option4"));
                newMessage.reply5Option5 = APIHelper.getStringOrEmpty(message.get("reply5Option5"));
                // endregion

                newMessage.userReply = APIHelper.getStringOrEmpty(status.get("userReply"));
                newMessage.userReply2 = APIHelper.getStringOrEmpty(status.get("userReply2"));
                newMessage.userReply3 = APIHelper.getStringOrEmpty(status.get("userReply3"));
                newMessage.userReply4 = APIHelper.getStringOrEmpty(status.get("userReply4"));
                newMessage.userReply5 = APIHelper.getStringOrEmpty(status.get("userReply5"));

                newMessage.lastUpdateTime = APIHelper.getStringOrEmpty(status.get("lastUpdateTime"));

                // Get the sender of the message
                if (sender != null) {
                    // Sender fields are written only when a sender object was supplied.
                    newMessage.senderNameEng = APIHelper.getStringOrEmpty(sender.get("senderNameEng"));
                    newMessage.senderNameChi = APIHelper.getStringOrEmpty(sender.get("senderNameChi"));
                    newMessage.senderNameSChi = APIHelper.getStringOrEmpty(sender.get("senderNameSChi"));
                }

                newMessage.isFlexibleReply = (APIHelper.getIntOrZero(message.get("isFlexibleReply")) == 1);
                newMessage.isHomework = (APIHelper.getIntOrZero(message.get("isHomework")) == 1);
                newMessage.hasQuestions = (APIHelper.getIntOrZero(message.get("hasQuestions")) == 1);
                // Per-recipient replyTime; the reply-state filters and hasUserReplies depend on
                // whether it is ''.
                newMessage.replyTime = APIHelper.getStringOrEmpty(status.get("replyTime"));
                newMessage.sentToGroups = APIHelper.getStringOrEmpty(message.get("sentToGroups"));
                newMessage.shareLink = APIHelper.getStringOrEmpty(message.get("shareLink"));
                newMessage.modifyBeforeDeadline = (APIHelper.getIntOrZero(message.get("modifyBeforeDeadline")) == 1);
                newMessage.status = APIHelper.getStringOrEmpty(message.get("status"));

                // A failed save is printed and the loop moves on to the next status entry, so it
                // does not by itself abort the surrounding transaction.
                try {
                    newMessage.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only for a non-null, non-empty replyTime.
     */
    public boolean hasSimpleReplied() {
        return replyTime != null && !replyTime.isEmpty();
    }

    // THIS USER MARK AS READ
    public void markAsRead() {
        // Sets the flag and writes the row at once, one database write per call.
        isRead = true;
        save();
    }

    /**
     * Works on the argument, not on the row's own slots; null or empty gives the literal "None".
     */
    public String getAttachment(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            return filePath;
        } else {
            return "None";
        }
    }

    public String getSenderName() {
        // "admin" takes the place of the English name when senderNameEng has no text; the two
        // Chinese names are passed as stored.
        return LanguageHelper.getLocalizedText(LanguageHelper.hasText(senderNameEng) ? senderNameEng : "admin", senderNameChi, senderNameSChi);
    }

    public String getSentTime() {

        // sentTime is dereferenced directly, so it must be non-null; an empty value gives ""
        // without formatting.
        if (sentTime.isEmpty()) {

            return "";

        } else {

            return DateTimeHelper.formattedDate(sentTime);
        }


    }

    /**
     * Returns "" for a null or empty expiry and for the all-zero timestamp; any other value goes
     * through DateTimeHelper.formattedDate.
     */
    public String getExpiryDate(String string) {

        if (expiryDate == null || expiryDate.isEmpty()) {
            return "";
        } else {

            // NOTE - Expiry Date cannot be 0000-00-00 00:00:00
            if (!expiryDate.equals("0000-00-00 00:00:00")) {

                return DateTimeHelper.formattedDate(expiryDate);

            } else {

                return "";
            }
        }

    }

    /**
     * A time that is not after now counts as expired, so an expiry equal to the current instant is
     * already expired; no expiry means never expired.
     */
    public boolean isExpired() {
        if (expiryDate != null && !expiryDate.equals("")) {
            return !getExpiryDateTime().isAfterNow();
        } else {
            return false;
        }
    }

    /**
     * isExpired calls this only for a non-empty expiryDate.
     */
    public DateTime getExpiryDateTime() {

        return DateTimeHelper.getFormattedDateTime(expiryDate);
    }

    /**
     * Uses actualExpiryDate when set; otherwise the result is the same as isExpired.
     */
    public boolean isActualExpired() {

        if (actualExpiryDate != null && !actualExpiryDate.equals("")) {
            return !getActualExpired().isAfterNow();
        } else {
            return isExpired();
        }
    }

    public DateTime getActualExpired() {
        return DateTimeHelper.getFormattedDateTime(actualExpiryDate);
    }

    /**
     * With bodyEng set, the first slot gets bodyEng and the other two get body, for example
     * ("Hello", "你好", "你好"); without it every slot gets body.
     */
    public String getHTML() {

        if(LanguageHelper.hasText(bodyEng)){
            return UIHelpers.getHTML(LanguageHelper.getLocalizedText(bodyEng, body, body));
        }else{
            return UIHelpers.getHTML(LanguageHelper.getLocalizedText(body, body, body));
        }

    }

    /**
     * Empty replyType means reply group 1 is absent; the field is dereferenced directly, so it
     * must be non-null, as must the types of groups 2 to 5 below.
     */
    public boolean hasReplyField1() {
        return !replyType.equals("");
    }

    public boolean hasReplyField2() {
        return !reply2Type.equals("");
    }

    public boolean hasReplyField3() {
        return !reply3Type.equals("");
    }

    public boolean hasReplyField4() {
        return !reply4Type.equals("");
    }

    public boolean hasReplyField5() {
        return !reply5Type.equals("");
    }

    /**
     * Flexible-reply messages answer from hasQuestions; the others count as having reply fields
     * when any of the five group types is non-empty.
     */
    public boolean hasReplyFields() {

        if (isFlexibleReply) {
            return hasQuestions;
        } else {
            return hasReplyField1()
                    || hasReplyField2()
                    || hasReplyField3()
                    || hasReplyField4()
                    || hasReplyField5();
        }
    }

    /**
     * Flexible replies count as answered when replyTime is set; the others need at least one
     * non-empty userReply, and all five must be non-null for the chain to run.
     */
    public boolean hasUserReplies() {

        if (isFlexibleReply) {
            return this.replyTime != null && !this.replyTime.isEmpty();
        } else {
            return !userReply.equals("")
                    || !userReply2.equals("")
                    || !userReply3.equals("")
                    || !userReply4.equals("")
                    || !userReply5.equals("");
        }
    }

    public static final String REPLY_MULTIPLE_CHOICE = "multipleChoice";
    public static final String REPLY_NUMBER = "number";
    public static final String REPLY_FREE_TEXT = "freeText";

    /**
     * Returns null when MessageTypes has no row for this messageTypeID.
     */
    public MessageTypes getMessageType() {
        return new Select().from(MessageTypes.class).where("messageTypeID = ?", messageTypeID).executeSingle();
    }

    /**
     * Number of locally stored recipient rows sharing this messageID, not a server-side total.
     */
    public int countRecipients() {
        return new Select().from(Messages.class).where("messageID = ?", messageID).count();
    }

    /**
     * Returns a count, so 0 means the user has no row for the message and more than 0 means it
     * does.
     */
    public static int checkMessageWithUser(int userID, int messageID) {
        return new Select().from(Messages.class).where("userID = ? AND messageID = ?", userID, messageID).count();
    }

    /**
     * Both lists are written into the SQL text and nothing is bound, so each must already be a
     * comma-separated list of numbers.
     */
    public static int countAllUnreadMessageForParent(String messageTypeIDs, String userIds) {
        return new Select()
                .from(Messages.class)
                .where("isRead = 0 AND userID IN (" + userIds + ") AND messageTypeID IN (" + messageTypeIDs + ")")
                .count();
    }


    // Count the total number of unread messages for a specific user
    public static int countAllUnreadMessage(AppUser appUser) {

        // The allowed message types come from the user's own type; only userID is bound as an
        // argument.
        return new Select().from(Messages.class).where(
                ListStringHelper.inClauseBuilder(new StringBuilder("isRead = 0 AND userID = ? AND messageTypeID IN ("), appUser.getUserType().messageTypes, ")"), appUser.userID)
                .count();
    }

    // Basically the same as countAllUnreadMessage. Differences are input parameters
    public static int countUnreadMessage(int messageTypeID, int userID) {
        // Single-user variant: both type and user are bound, with no list building.
        return new Select()
                .from(Messages.class)
                .where("isRead = 0 AND messageTypeID = ? AND userID = ?", messageTypeID, userID)
                .count();
    }

    /**
     * Same count as the single-user variant, but across every user in the userIDs list string.
     */
    public static int countUnreadMessage(int messageTypeID, String userIDs) {
        return new Select()
                .from(Messages.class)
                .where(ListStringHelper.inList("isRead = 0 AND messageTypeID = ? AND userID IN (", userIDs, ")"), messageTypeID)
                .count();
    }

    /**
     * When the flag is true, this counts unread reply-expecting messages that are not replied yet
     * (empty replyTime). When it is false, it counts the replied ones.
     */
    public static int countIndividualUnreadMessage(int messageTypeID, int userID, boolean getNotRepliedMessage){

        if(getNotRepliedMessage){
            return new Select()
                    .from(Messages.class)
                    .where("isRead = 0 AND messageTypeID = ? AND userID = ? AND (hasQuestions = 1 OR isSimpleReply = 1) AND replyTime = ?", messageTypeID, userID, "")
                    .count();
        }else{
            return new Select()
                    .from(Messages.class)
                    .where("isRead = 0 AND messageTypeID = ? AND userID = ? AND (hasQuestions = 1 OR isSimpleReply = 1) AND replyTime <> ?",messageTypeID, userID, "")
                    .count();
        }

    }

    /**
     * Counts unread rows of one type for all stored users together.
     */
    public static int countUnreadMessage(int messageTypeID) {
        return new Select()
                .from(Messages.class)
                .where("isRead = 0 AND messageTypeID = ?", messageTypeID)
                .count();
    }

    /* Return the total number of unread messages of all users whose tab is shown */
    public static int countAllUnreadMessages() {
        // Runs one count query per user whose tab is not hidden and sums them; with no users, or
        // all tabs hidden, the result is 0.
        int total = 0;

        for (AppUser appUser : AppUser.getAllUsers()) {
            if (!appUser.hideUserTab()) {
                total += Messages.countAllUnreadMessage(appUser);
            }
        }

        return total;
    }

    public boolean isCompleted() {
        // A null status counts as completed, while isDraft needs a non-null "Draft", so a row is
        // never both.
        return this.status == null || this.status.equals(Messages.STATUS_COMPLETED);
    }

    public boolean isDraft() {
        return (this.status != null && this.status.equals(Messages.STATUS_DRAFT));
    }

    public boolean isEditable() {
        // Editable only while modification before the deadline is allowed and expiryDate has not
        // passed; actualExpiryDate plays no part here.
        return (
                this.modifyBeforeDeadline
                        &&
                        !this.isExpired()
        );
    }

    public String getTitle() {
        // Splits on LF or CRLF. For "Notice\n通知" the first line fills the first slot and the
        // second line fills the other two; lines after the second are ignored, and a one-line
        // title is returned as stored.
        String[] titleSet = this.title.split("\\r?\\n");
        if (titleSet.length > 1) {
            return LanguageHelper.getLocalizedText(titleSet[0], titleSet[1], titleSet[1]);
        } else {
            return this.title;
        }
    }

    /**
     * True only when linkData parses as an org.json array; an object string, malformed text or
     * null gives false.
     */
    public boolean isLinkDataJsonArray(){
        if(this.linkData != null) {
            try {
                new JSONArray(this.linkData);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }else{
            return false;
        }
    }
}
