/*
 * Exercises two parts of Messages. The expiry checks run on an unsaved message whose date strings
 * are set directly. The unread counts run after user types are registered, users are signed in and
 * messages are stored from server-shaped JSON. The counting test must set up types and users
 * first, because each count depends on which message types a user's type lists and whether its tab
 * is hidden.
 */
package hk.ralteto.schoolinkdev.models;

import static hk.ralteto.schoolinkdev.Fixtures.array;
import static hk.ralteto.schoolinkdev.Fixtures.signIn;
import static hk.ralteto.schoolinkdev.Fixtures.userTypes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hk.ralteto.schoolinkdev.models.message.Messages;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Message expiry and the unread counts behind the badges. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Writes a time in the same text form the expiry fields hold, such as 2030-05-06 07:08:09.
     */
    private static String time(DateTime time) {
        return time.toString("yyyy-MM-dd HH:mm:ss");
    }

    /** One message of the type to the user, as /api/getMessageList sends it. */
    private static String message(int messageID, int typeID, int userID, int read, String reply, boolean asks) {
        // statusID is messageID × 10 + userID, so message 5 to user 2 gets status 52 and no two
        // message-user pairs share a status. An empty reply leaves replyTime as an empty string.
        return "{\"message\":{\"messageID\":" + messageID + ",\"status\":\"Completed\",\"messageTypeID\":" + typeID
                + ",\"title\":\"T\",\"body\":\"B\",\"hasQuestions\":" + (asks ? 1 : 0) + "},\"messageStatus\":[{\"statusID\":"
                + (messageID * 10 + userID) + ",\"appUserID\":" + userID + ",\"read\":" + read + ",\"isDeleted\":0,"
                + "\"replyTime\":\"" + reply + "\"}]}";
    }

    @Test
    public void expiresAtItsExpiryDate() {
        Messages message = new Messages();
        // Empty strings here mean there is no expiry date at all.
        message.expiryDate = "";
        message.actualExpiryDate = "";
        message.modifyBeforeDeadline = true;
        assertFalse(message.isExpired());
        assertEquals("", message.getExpiryDate("yyyy-MM-dd"));
        assertTrue(message.isEditable());

        // With the actual expiry date still empty, isActualExpired follows expiryDate, so both
        // checks report expiry here.
        message.expiryDate = time(DateTime.now().minusMinutes(1));
        assertTrue(message.isExpired());
        assertTrue(message.isActualExpired());
        assertFalse(message.isEditable());

        // An actual expiry date, when present, decides isActualExpired.
        message.actualExpiryDate = time(DateTime.now().plusDays(1));
        assertFalse(message.isActualExpired());

        // The formatted result keeps hours and minutes after the date even though the pattern
        // names only the date; the seconds are dropped.
        message.expiryDate = "2030-05-06 07:08:09";
        assertFalse(message.isExpired());
        assertEquals("2030-05-06 07:08", message.getExpiryDate("yyyy-MM-dd"));
    }

    @Test
    public void countsUnreadMessagesOfTheTypesEachUserSees() {
        userTypes("[{\"typeID\":10,\"name\":\"Parent\",\"messageTypes\":\"1,2\"},"
                + "{\"typeID\":11,\"name\":\"Student\",\"messageTypes\":\"2\",\"hideUserTab\":1}]");
        AppUser parent = signIn(10, 11);
        Messages.handleMultipleMessages(0, array("[" + message(1, 1, 1, 0, "", true) + ","
                + message(2, 1, 1, 0, "2024-01-01 10:00:00", true) + "," + message(3, 2, 1, 1, "", true) + ","
                + message(4, 3, 1, 0, "", false) + "," + message(5, 2, 2, 0, "", false) + "]"));

        // Type 3 is not the parent's; message 3 is read.
        assertEquals(2, Messages.countAllUnreadMessage(parent));
        // Unread messages that ask for a reply: one still to answer, one answered.
        assertEquals(1, Messages.countIndividualUnreadMessage(1, 1, true));
        assertEquals(1, Messages.countIndividualUnreadMessage(1, 1, false));
        assertEquals(0, Messages.countIndividualUnreadMessage(2, 1, true));
        // The student's tab is hidden, so its unread message is not in the total.
        assertEquals(1, Messages.countAllUnreadMessage(AppUser.findUser(2)));
        // Across all users the total is 2, the same as the parent's count alone.
        assertEquals(2, Messages.countAllUnreadMessages());
    }
}
