/*
 * Stores, in a local ActiveAndroid table, one row for each message a user has marked. It looks
 * those rows up by message, by message type, or by type across several users.
 */
package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "MessageMarked")
public class MessageMarked extends Model {

    @Column(name = "messageID")
    public int messageID;

    @Column(name = "messageTypeID")
    public int messageTypeID;

    @Column(name = "userID")
    public int userID;

    public static List<MessageMarked> getMessageMarked(int messageID, int userID) {
        final List<MessageMarked> markedList = new Select().from(MessageMarked.class)
                .where("messageID = ? AND userID = ?", messageID, userID)
                .execute();
        return markedList;
    }

    public static List<MessageMarked> getAllMessageMarked(int messageTypeID, int userID) {
        final List<MessageMarked> markedList = new Select().from(MessageMarked.class)
                .where("userID = ? AND messageTypeID = ?", userID, messageTypeID)
                .execute();
        return markedList;
    }

    /**
     * userIDs is spliced into the SQL text unchanged, so it must be a comma-separated list such as
     * "3,7,12". Only messageTypeID is bound as a parameter.
     */
    public static List<MessageMarked> getAllListDisplayMessageMarked(int messageTypeID, String userIDs) {
        final List<MessageMarked> markedList = new Select().from(MessageMarked.class)
                .where("userID IN (" + userIDs + ") AND messageTypeID = ?", messageTypeID)
                .execute();
        return markedList;
    }

    /**
     * Inserts a new row and returns the ID from save(). No existing-row check is made, so repeated
     * calls add duplicate rows.
     */
    public static Long saveMarked(int messageID, int messageTypeID, int userID) {
        MessageMarked marked = new MessageMarked();
        marked.messageID = messageID;
        marked.messageTypeID = messageTypeID;
        marked.userID = userID;
        return marked.save();
    }
}
