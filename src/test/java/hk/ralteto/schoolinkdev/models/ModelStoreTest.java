/*
 * Signs in three users and checks AppUser's lookups, then stores one message with three statuses
 * twice, the second time with user 2's status read, and finally empties the related-user list.
 * Each Messages row matches one status, so the row counts and unread counts show whether a store
 * inserts, updates or deletes.
 */
package hk.ralteto.schoolinkdev.models;

import static hk.ralteto.schoolinkdev.Fixtures.array;
import static hk.ralteto.schoolinkdev.Fixtures.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ORM stand-in under the app's own models: AppUser's and Messages' stores and queries. */
@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

    /**
     * READ is replaced by 0 or 1 before parsing, so the same message can be sent again with only
     * user 2's read flag changed.
     */
    private static final String MESSAGES = "[{\"message\":{\"messageID\":100,\"status\":\"Completed\","
            + "\"messageTypeID\":5,\"title\":\"Trip\",\"body\":\"Form\"},\"messageStatus\":["
            + "{\"statusID\":1000,\"appUserID\":1,\"read\":0,\"isDeleted\":0},"
            + "{\"statusID\":1002,\"appUserID\":2,\"read\":READ,\"isDeleted\":0},"
            + "{\"statusID\":1003,\"appUserID\":3,\"read\":0,\"isDeleted\":0}]}]";

    @Test
    public void savesQueriesAndDeletesUsersWithTheirMessages() {
        // User 1, of type 10, becomes the default user; users 2 and 3, both of type 11, are its
        // related users.
        AppUser defaultUser = signIn(10, 11, 11);

        List<Integer> ids = new ArrayList<>();
        for (AppUser user : AppUser.getAllUsers()) {
            ids.add(user.userID);
        }
        assertEquals(List.of(1, 2, 3), ids);
        assertEquals(1, defaultUser.userID);
        assertEquals(2, AppUser.getRelatedUsers().size());
        assertEquals("Related3", AppUser.findUser(3).nameEng);
        assertEquals("", AppUser.findUser(3).nameChi);

        Messages.handleMultipleMessages(0, array(MESSAGES.replace("READ", "0")));
        assertEquals(3, new Select().from(Messages.class).count());
        // Only user 2's status of type 5 counts here, and it is still unread.
        assertEquals(1, Messages.countUnreadMessage(5, 2));

        // The same status again updates its row (statusID is unique) instead of adding one.
        Messages.handleMultipleMessages(0, array(MESSAGES.replace("READ", "1")));
        assertEquals(3, new Select().from(Messages.class).count());
        assertEquals(0, Messages.countUnreadMessage(5, 2));
        // Given a comma-separated list of user IDs, users 1 and 3 still have unread statuses, so
        // the count is 2.
        assertEquals(2, Messages.countUnreadMessage(5, "1,2,3"));

        // Users 2 and 3 are no longer related: they and all their messages go.
        AppUser.handleJSONArray(array("[]"));
        assertEquals(1, AppUser.getAllUsers().size());
        assertNull(AppUser.findUser(2));
        assertEquals(1, new Select().from(Messages.class).count());
        assertEquals(1, Messages.findByStatus(1000).userID);
    }
}
