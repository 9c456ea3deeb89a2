/*
 * Stores 35 chat messages for the signed-in user, then reads group 1 page by page and checks and
 * clears its unread marks.
 */
package hk.ralteto.schoolinkdev.models.chat;

import static hk.ralteto.schoolinkdev.Fixtures.json;
import static hk.ralteto.schoolinkdev.Fixtures.signIn;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversation's pages of stored messages and the read marks of a group. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesTest {

    private static List<Integer> ids(List<ChatMessages> messages) {
        List<Integer> ids = new ArrayList<>();
        for (ChatMessages message : messages) {
            ids.add(message.messageID);
        }
        return ids;
    }

    @Test
    public void pagesNewestFirstAndMarksReadByID() {
        // 33 messages in group 1, a minute apart, every tenth unread; 2 read ones in group 2.
        JsonArray array = new JsonArray();
        for (int i = 1; i <= 35; i++) {
            // Message i is created at minute i past 10:00, so a higher ID is newer. Messages 10,
            // 20 and 30 are the unread ones, while 34 and 35 go to group 2.
            array.add(json("{\"messageID\":" + i + ",\"groupID\":" + (i <= 33 ? 1 : 2) + ",\"userID\":5,\"content\":\"m" + i
                    + "\",\"createTime\":\"2024-09-01 10:" + String.format("%02d", i) + ":00\",\"isRead\":" + (i % 10 == 0 && i <= 33 ? 0 : 1) + "}"));
        }
        ChatMessages.handleJSONArray(signIn(1), array);

        // The second argument is an offset. Newest first, the first page runs from 33 down to 4
        // (30 messages); offset 30 leaves 3, 2 and 1; offset 60 is past the end.
        List<Integer> first = ids(ChatMessages.getGroupMessagesPaging(1, 0));
        assertEquals(ChatMessages.PAGE_SIZE, first.size());
        assertEquals(Integer.valueOf(33), first.get(0));
        assertEquals(Integer.valueOf(4), first.get(29));
        assertEquals(List.of(3, 2, 1), ids(ChatMessages.getGroupMessagesPaging(1, 30)));
        assertEquals(List.of(), ids(ChatMessages.getGroupMessagesPaging(1, 60)));

        assertEquals(List.of(10, 20, 30), ChatMessages.getUnreadMessageIDs(1));
        // Group 2's messages are all read, so the total over all groups is the same 3.
        assertEquals(3, ChatMessages.countAllUnread());
        ChatMessages.markAllRead(List.of(10, 20));
        assertEquals(List.of(30), ChatMessages.getUnreadMessageIDs(1));
        assertEquals(1, ChatMessages.countAllUnread());
    }
}
