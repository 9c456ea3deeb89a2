package hk.ralteto.schoolinkdev.models;

import static hk.ralteto.schoolinkdev.Fixtures.array;
import static hk.ralteto.schoolinkdev.Fixtures.json;
import static hk.ralteto.schoolinkdev.Fixtures.signIn;
import static hk.ralteto.schoolinkdev.Fixtures.userTypes;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home menu a user sees: AppMenuItems.getAllMenuItems by user type and school flags. */
@RunWith(RobolectricTestRunner.class)
public class AppMenuItemsTest {

    /**
     * sortOrder is 10 - itemID, so a higher ID sorts first: item 9 gets 1 and item 1 gets 9, which
     * is why the expected lists run downward. A null filter is sent as JSON null, any other as a
     * quoted string.
     */
    private static String item(int itemID, int menuType, int referenceID, String userFilter) {
        return "{\"itemID\":" + itemID + ",\"menuTitleEng\":\"Item\",\"menuType\":" + menuType
                + ",\"menuReferenceID\":" + referenceID + ",\"menuIcon\":\"icon.png\",\"sortOrder\":" + (10 - itemID)
                + ",\"appUserFilter\":" + (userFilter == null ? "null" : "\"" + userFilter + "\"") + "}";
    }

    /**
     * Keeps the order getAllMenuItems returns, so the assertions check the sorting as well as
     * which items show.
     */
    private static List<Integer> visibleItems(CustomerInfo customer, AppUser user) {
        List<Integer> ids = new ArrayList<>();
        for (AppMenuItems item : AppMenuItems.getAllMenuItems(customer, user)) {
            ids.add(item.itemID);
        }
        return ids;
    }

    @Test
    public void filtersByUserTypeAndSchoolFlags() throws Exception {
        // The second argument is the parent customer ID; a top-level school passes 0, and a
        // sub-school passes its parent's customerID.
        CustomerInfo customer = CustomerInfo.saveCustomerInfo(json("{\"customerID\":7,\"contactModuleType\":1,"
                + "\"portfolioShowToStudents\":0,\"portfolioShowToTeachers\":1,\"paymentShowToParents\":1}"), 0);
        userTypes("[{\"typeID\":10,\"name\":\"Parent\",\"messageTypes\":\"1,2\",\"canViewContactRecord\":1,"
                + "\"canViewPortfolio\":1},{\"typeID\":11,\"name\":\"Student\",\"messageTypes\":\"3\",\"canMakePayment\":1}]");
        // The default user is user 1 of type 10, and the related user is user 2 of type 11, looked
        // up later by findUser(2).
        AppUser parent = signIn(10, 11);
        // For message-type items the reference ID is a message type. Type 2 is the parent's, and
        // type 12 is no one's. Item 7 filters on a list of rights, and item 8 filters on an
        // expression over typeID.
        AppMenuItems.handleJsonArray(array("[" + item(1, AppMenuItems.TYPE_MESSAGE_TYPE, 2, null) + ","
                + item(2, AppMenuItems.TYPE_MESSAGE_TYPE, 12, null) + "," + item(3, AppMenuItems.TYPE_CONTACT, 0, null) + ","
                + item(4, AppMenuItems.TYPE_PORTFOLIO, 0, null) + "," + item(5, AppMenuItems.TYPE_ACCOUNT_BALANCE, 0, null) + ","
                + item(6, AppMenuItems.TYPE_PAGE, 50, null) + "," + item(7, AppMenuItems.TYPE_API, 0, "canViewContactRecord,canViewPortfolio") + ","
                + item(8, AppMenuItems.TYPE_API, 0, "typeID = 11") + "," + item(9, AppMenuItems.TYPE_CALENDAR, 0, null) + "]"));

        // Listed message type, contact rights, a related user who can pay, the parent's API item,
        // and the calendar; sorted by sortOrder. Portfolio is off for parents as for students.
        assertEquals(List.of(9, 7, 5, 3, 1), visibleItems(customer, parent));

        // A page item shows once its page is cached; the student sees what its type allows, and
        // no account balance while payment is off for students.
        Pages.handleMultiplePages(array("[{\"pageID\":50}]"));
        // The flags change only on the object passed to getAllMenuItems and are not saved, which
        // is enough for the next call.
        customer.portfolioShowToStudents = true;
        customer.contactModuleType = 2;
        // User 2 sees message type 3 only, so neither message item shows. Item 8's "typeID = 11"
        // filter matches this user.
        assertEquals(List.of(9, 8, 6), visibleItems(customer, AppUser.findUser(2)));
    }
}
