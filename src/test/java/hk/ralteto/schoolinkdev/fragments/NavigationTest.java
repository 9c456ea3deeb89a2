/*
 * Checks how a signed-in user moves through the app: the home grid's entries, badges and web
 * pages, the side menu's rows by user type and school flags, the saved settings, and logout. Each
 * test starts through AppStart, signs in a teacher or a parent, and waits for the home fragment
 * before touching its views. Helpers read the grid and the side menu through their adapters, tap
 * rows by text or menu type, and return to the grid by popping the back stack or, when a screen
 * replaced the grid, by tapping Home in the side menu. Fixtures and direct database deletes change
 * the signed-in users between steps so the menus can be rebuilt and checked.
 */
package hk.ralteto.schoolinkdev.fragments;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.activeandroid.query.Delete;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Fixtures;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.Screens;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.AttendanceMainFragment;
import hk.ralteto.schoolinkdev.fragments.attendance.CheckInRecordsFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordsListFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkWebFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.SendMessageSelectFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentBalanceFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.parent.ParentSelectStudentFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.stamp.StampMainFragment;
import hk.ralteto.schoolinkdev.fragments.sticker.StickerWebFragment;
import hk.ralteto.schoolinkdev.fragments.webview.CustomMenuPageFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.schoolink.skhycmcj.R;

/** Finding one's way: the home grid, the side menu, the settings and the logout of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * A fresh AppStart is made for each test method, as JUnit builds a new instance each time.
     */
    private final AppStart start = new AppStart();
    /**
     * The default locale is saved because the settings test changes it by picking Traditional
     * Chinese.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        AppStart.restoreWorkManager();
        // Puts back the default locale that a language change may have altered, so later tests run
        // in English.
        Locale.setDefault(locale);
    }

    /**
     * Each account's password is its username followed by "-pass".
     */
    private MainActivity signIn(String username) throws Exception {
        MainActivity activity = start.start();
        start.chooseSchool(1);
        start.signIn(username, username + "-pass");
        waitFor(() -> start.shown() instanceof AppMenuFragment && start.shown().getView() != null);
        return activity;
    }

    private MenuListFragment sideMenu() {
        // The side menu fragment sits in the menuFrame container of the current activity; the
        // lookup returns null before it is attached.
        return (MenuListFragment) start.controller.get().getSupportFragmentManager().findFragmentById(R.id.menuFrame);
    }

    /** The text of each side menu row, as the drawer shows it. */
    private List<String> sideMenuRows() {
        ListView list = sideMenu().getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built from the adapter, and its text1 label holds the shown text.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private void tapSideMenu(String row) {
        ListView list = sideMenu().getListView();
        // Rows are found by their shown text, so callers pass labels in the current language.
        int position = sideMenuRows().indexOf(row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, which after a logout tap is the confirmation.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void eachEntryOfTheHomeGridOpensItsScreenWithTheUnreadCounts() throws Exception {
        signIn("teacher");
        start.awaitSync();
        // Notices and Homework open the same tab fragment.
        Map<String, Class<?>> screens = Map.ofEntries(Map.entry("Notices", MessageTabFragment.class), Map.entry("Homework", MessageTabFragment.class),
                Map.entry("Chat", ChatListFragment.class), Map.entry("Calendar", CalendarMainFragment.class), Map.entry("Albums", FolderGridFragment.class),
                Map.entry("Booking", BookingMainFragment.class), Map.entry("School rules", PageListFragment.class), Map.entry("Canteen", AppMenuAPIFragment.class),
                Map.entry("Stamps", StampMainFragment.class), Map.entry("Leave records", LeaveApplicationWebFragment.class),
                Map.entry("Contact", ContactRecordMainFragment.class), Map.entry("SPE", SPEFragment.class), Map.entry("Portfolio", PortfolioMainFragment.class),
                Map.entry("Schedule", ScheduleMainFragment.class), Map.entry("Emergency", EmergencyMainFragment.class), Map.entry("ECA", ECAFragment.class),
                Map.entry("Attendance", AttendanceMainFragment.class));
        // The web modules' pages, with the teacher's id (and a token, left out here).
        Map<String, String> pages = Map.of("Leave records", "/en/leave/index?defaultUserID=101&userID=101", "SPE", "/en/spe/index?userID=101",
                "Schedule", "/en/schedule/index?userID=101", "ECA", "/en/eca/index?userID=101");
        GridView grid = start.shown().getView().findViewById(R.id.appMenuGrid);
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's items, not from the drawn views.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((AppMenuItems) grid.getAdapter().getItem(i)).getMenuTitle());
        }
        assertEquals(List.of("Notices", "Homework", "Chat", "Calendar", "Albums", "Booking", "School rules", "Canteen", "Stamps",
                "Leave records", "Contact", "SPE", "Portfolio", "Schedule", "Emergency", "ECA", "Attendance"), titles);
        // The teacher's unread homework message and chat message; the canteen page's count comes from the server (/api/getWebViewNotificationCount).
        assertBadges(null, "1", "1", null, null, null, null, "2", null, null, null, null, null, null, null, null, null);

        for (int i = 0; i < titles.size(); i++) {
            // The grid is looked up again on each pass, since returning to the grid gives a new
            // home view.
            GridView shown = start.shown().getView().findViewById(R.id.appMenuGrid);
            shown.performItemClick(shown.getAdapter().getView(i, null, shown), i, i);
            Class<?> screen = screens.get(titles.get(i));
            // The captured class is checked against the shown fragment until it appears with its
            // view.
            waitFor(() -> screen.isInstance(start.shown()) && start.shown().getView() != null);
            // Only the four web modules have their page URLs checked.
            if (pages.containsKey(titles.get(i))) {
                assertEquals(pages.get(titles.get(i)), Screens.webPage((BaseWebFragment) start.shown()));
            }
            backToTheGrid();
        }
    }

    /** Back from a grid entry's screen; payments and stamps take the grid's place: the side menu's Home brings it back. */
    private void backToTheGrid() {
        // An empty back stack means the screen replaced the grid instead of being pushed on top,
        // so popping would not return; the menu type 8 row is Home.
        if (start.controller.get().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            WebModulesTest.tapSideMenu(start, 8);
        } else {
            start.controller.get().popContent();
        }
        // Both routes end once the home fragment is back with its view.
        waitFor(() -> start.shown() instanceof AppMenuFragment && start.shown().getView() != null);
    }

    private void tapGrid(int menuType) {
        AppMenuFragment home = (AppMenuFragment) start.shown();
        // The loop does not stop at a match, so every entry of that type is clicked.
        for (int i = 0; i < home.menuItems.size(); i++) {
            if (((AppMenuItems) home.menuItems.get(i)).menuType == menuType) {
                home.menuGrid.performItemClick(home.menuGrid.getAdapter().getView(i, null, home.menuGrid), i, i);
            }
        }
    }

    private String page(Class<? extends BaseWebFragment> screen) throws Exception {
        waitFor(() -> screen.isInstance(start.shown()) && start.shown().getView() != null);
        // The page path of the web fragment once it is shown.
        return Screens.webPage((BaseWebFragment) start.shown());
    }

    @Test
    public void aParentsHomeGridOpensLeaveActivitiesParentingAndEachChildsPaymentsAndTheSideMenuItsLeave() throws Exception {
        signIn("parent");
        start.awaitSync();
        List<Integer> types = new ArrayList<>();
        // The menu types of the parent's grid, in order.
        for (Object item : ((AppMenuFragment) start.shown()).menuItems) {
            types.add(((AppMenuItems) item).menuType);
        }
        assertEquals(List.of(0, 0, 6, 3, 5, 2, 1, 14, 15, 4, 7, 10, 13, 16, 18), types);
        // The unread notices and homework of the parent and both children, and the parent's unread chat message.
        assertBadges("3", "4", "1", null, null, null, null, null, null, null, null, null, null, null, null);

        tapGrid(3);
        // 102 is the parent's own id, used as both defaultUserID and userID.
        assertEquals("/en/leave/index?defaultUserID=102&userID=102", page(LeaveApplicationWebFragment.class));
        backToTheGrid();
        tapGrid(13);
        assertEquals("/en/activity/index?userID=102", page(ActivityMainFragment.class));
        backToTheGrid();
        tapGrid(16);
        assertEquals("/en/parenting/index?userID=102", page(ParentingMainFragment.class));
        backToTheGrid();
        // A parent's portfolio starts with the choice of a child.
        tapGrid(10);
        // Only the fragment type is awaited, not its view.
        waitFor(() -> start.shown() instanceof ParentSelectStudentFragment);
        backToTheGrid();

        // Payments: a row for the parent, then one for each child.
        tapGrid(14);
        // The list's adapter is set after the payment data arrives.
        waitFor(() -> start.shown() instanceof PaymentMainFragment && ((PaymentMainFragment) start.shown()).listView.getAdapter() != null);
        ListView payments = ((PaymentMainFragment) start.shown()).listView;
        // Three rows: the parent and its two children.
        assertEquals(3, payments.getAdapter().getCount());
        // Row 1 is the first child, whose history opens under userID 103.
        Screens.tap(payments, 1);
        assertEquals("/en/payment/history?userID=103", page(PaymentBalanceFragment.class));

        // The side menu's Leave.
        WebModulesTest.tapSideMenu(start, 17);
        assertEquals("/en/leave/index?defaultUserID=102&userID=102", page(LeaveApplicationWebFragment.class));
        backToTheGrid();

        // With no children, payments open the parent's own balance at once.
        new Delete().from(AppUser.class).where("isDefault = 0").execute();
        // The balance screen replaced the grid, so this takes the Home route back.
        backToTheGrid();
        tapGrid(14);
        assertEquals("/en/payment/history?userID=102", page(PaymentBalanceFragment.class));
        // The balance replaced the grid with nothing pushed, so the back stack stays empty.
        assertEquals(0, start.controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    private List<String> badges() {
        List<String> badges = new ArrayList<>();
        for (int i = 0; i < ((AppMenuFragment) start.shown()).menuGrid.getAdapter().getCount(); i++) {
            // One entry per grid position, with null for a hidden badge.
            badges.add(badge(i));
        }
        return badges;
    }

    private void assertBadges(String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            // Badge counts arrive from sync and from the server, so the check polls until they
            // match.
            waitFor(() -> want.equals(badges()));
        } catch (AssertionError late) {
            // On timeout, comparing once more turns the bare failure into one that shows the
            // expected and actual lists.
            assertEquals(want, badges());
        }
    }

    private String badge(int position) {
        GridView grid = start.shown().getView().findViewById(R.id.appMenuGrid);
        TextView badge = grid.getAdapter().getView(position, null, grid).findViewById(R.id.menuBadge);
        // A hidden badge counts as null whatever text it holds.
        return badge.getVisibility() == TextView.VISIBLE ? badge.getText().toString() : null;
    }

    @Test
    public void eachEntryOfTheSideMenuOpensItsScreen() throws Exception {
        MainActivity activity = signIn("teacher");
        // "Duty roster" comes from the server's side menu, so its presence shows the menu has
        // loaded.
        waitFor(() -> sideMenuRows().contains("Duty roster"));
        // The last two rows come from string resources rather than server titles.
        String settings = activity.getString(R.string.menu_settings), logout = activity.getString(R.string.logout_title);
        assertEquals(List.of("Home", "Messages", "Homework", "Courses", "Portfolio", "Contact the school", "School rules",
                "Duty roster", "About us", "Send a message", "Attendance", "Check-in records", "Stickers", settings, logout), sideMenuRows());
        Map<String, Class<?>> screens = Map.ofEntries(Map.entry("Home", AppMenuFragment.class), Map.entry("Messages", MainFragment.class),
                Map.entry("Homework", HomeworkWebFragment.class), Map.entry("Courses", CourseMainFragment.class),
                Map.entry("Portfolio", PortfolioMainFragment.class), Map.entry("Contact the school", ContactRecordMainFragment.class),
                Map.entry("School rules", PageListFragment.class), Map.entry("Duty roster", CustomMenuPageFragment.class),
                Map.entry("About us", AboutSchoolFragment.class), Map.entry("Send a message", SendMessageSelectFragment.class),
                Map.entry("Attendance", AttendanceMainFragment.class), Map.entry("Check-in records", CheckInRecordsFragment.class),
                Map.entry("Stickers", StickerWebFragment.class), Map.entry(settings, SettingsFragment.class));
        for (String row : sideMenuRows()) {
            // Logout is skipped, since tapping it would open the sign-out dialog.
            if (row.equals(logout)) {
                continue;
            }
            tapSideMenu(row);
            // The row is looked up from the map by its label.
            waitFor(() -> screens.get(row).isInstance(start.shown()));
            if (start.shown() instanceof PortfolioMainFragment) {
                // Its menu is built from three requests in a row: they end before the next entry is tapped.
                waitFor(() -> !((PortfolioMainFragment) start.shown()).menuItems.isEmpty());
            }
        }
        // Lets the background sync finish before the test ends.
        start.awaitSync();
    }

    @Test
    public void theSideMenuShowsWhatTheUserTypeAndTheSchoolAllow() throws Exception {
        // Signed in before as the teacher: the app lands at once and fetches the school's side menu.
        JsonObject school = start.app.server.pageData("/selectCustomer/index").getAsJsonArray().get(0).getAsJsonObject();
        CustomerInfo.saveCustomerInfo(school, 0);
        // Loads the school's user types, which the side menu checks for each user.
        AppUserTypes.handleJSONArray(start.app, school.getAsJsonArray("appUserTypes"));
        Fixtures.login("teacher", "teacher-pass");
        Fixtures.Done pages = new Fixtures.Done();
        // The school's pages are fetched before the activity starts, so the menu can draw on them.
        AppManager.getPages(pages);
        // The Done object reports whether the fetch succeeded.
        assertTrue(pages.get());
        start.start();
        // 13 entries from the server's side menu show it has been fetched and applied.
        waitFor(() -> sideMenu() != null && sideMenu().menuItems.size() == 13);
        start.awaitSync();

        // A parent of two students: leave, and the children's homework and courses; no teachers' page.
        as(2, 3, 3);
        assertEquals(List.of(8, 1, 17, 35, 9, 19, 259, 65536, 6, 258, 257, 260, 5, 8192), entries());
        // A guest: none of the parents' entries (the stickers are everyone's), and no logout where the user type forbids it.
        as(4);
        AppUserTypes guest = AppUser.getDefaultUser().getUserType();
        // The user type is saved so the side menu reads the changed flag from the database when it
        // refreshes.
        guest.canLogout = false;
        guest.save();
        assertEquals(List.of(8, 1, 65536, 6, 260, 5), entries());
        // The school's flags: comments for everyone, portfolios hidden from parents and students.
        start.app.getCustomerInfo().contactModuleType = 0;
        start.app.getCustomerInfo().portfolioShowToStudents = false;
        as(2, 3);
        assertEquals(List.of(8, 1, 17, 35, 9, 259, 65536, 6, 258, 257, 260, 5, 8192), entries());
        // Without a side menu from the server: the default order, with every top-level page.
        new Delete().from(MobileSideMenu.class).execute();
        assertEquals(List.of(8, 1, 258, 23, 4, 17, 18, 35, 9, 22, 24, 25, 3, 6, 259, 260, 65536, 65537, 5, 8192), entries());
    }

    /** Signs in a user of the type with related users of the given types. */
    private static void as(int userTypeID, int... related) {
        // Every user is removed first, so only the new user and its related users remain.
        new Delete().from(AppUser.class).execute();
        Fixtures.signIn(userTypeID, related);
    }

    private List<Integer> entries() {
        // The menu is rebuilt so it reflects the users and flags as they are now.
        sideMenu().refreshMenu();
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < sideMenu().menuHelper.getSize(); i++) {
            // Positions within the fragment's menu items report their menuType, and any position
            // past them reports the helper's value instead.
            values.add(i < sideMenu().menuItems.size() ? ((MobileSideMenu) sideMenu().menuItems.get(i)).menuType : sideMenu().menuHelper.getValue(i));
        }
        return values;
    }

    @Test
    public void settingsKeepTheNotificationSoundVibrationAndLanguage() throws Exception {
        MainActivity activity = signIn("parent");
        start.awaitSync();
        // The device id keys this phone's record in the server's devices table.
        String udid = SystemHelper.getUdid(start.app);
        tapSideMenu(activity.getString(R.string.menu_settings));
        waitFor(() -> start.shown() instanceof SettingsFragment && start.shown().getView() != null);

        ((CompoundButton) start.shown().getView().findViewById(R.id.notificationSound)).performClick();
        ((CompoundButton) start.shown().getView().findViewById(R.id.notificationVibration)).performClick();
        SharedPreferences preferences = PreferenceHelper.getSharedPreferences(start.app);
        assertFalse(preferences.getBoolean("notificationSound", true));
        assertFalse(preferences.getBoolean("notificationVibration", true));
        // The device's record at the server follows, so pushes come without sound or vibration.
        waitFor(() -> {
            JsonObject device = device(udid);
            return device != null && "0".equals(device.get("enableSound").getAsString()) && "0".equals(device.get("enableVibration").getAsString());
        });

        start.shown().getView().findViewById(R.id.languageTraditionalChinese).performClick();
        // The choice is stored under SettingsFragment.LANGUAGE as "zh_TW".
        assertEquals("zh_TW", preferences.getString(SettingsFragment.LANGUAGE, null));
        // The screens are drawn again in the chosen language, and a new start keeps it.
        waitFor(() -> start.shown() instanceof SettingsFragment && start.shown().getView() != null);
        assertEquals("設定", start.controller.get().getTitle().toString());
        // The default locale is reset before the restart, so the language after restarting can
        // only come from the saved preference.
        Locale.setDefault(locale);
        // The activity is torn down fully before a new start.
        start.controller.pause().stop().destroy();
        start.start();
        waitFor(() -> start.shown() instanceof AppMenuFragment && start.shown().getView() != null);
        // The home title now shows the school's Chinese name.
        assertEquals("示範小學", start.controller.get().getTitle().toString());
        // The side menu rows are now in Chinese, so the settings row is found by its Chinese
        // label.
        tapSideMenu("設定");
        waitFor(() -> start.shown() instanceof SettingsFragment && start.shown().getView() != null);
        assertFalse(((CompoundButton) start.shown().getView().findViewById(R.id.notificationSound)).isChecked());
        assertTrue(((CompoundButton) start.shown().getView().findViewById(R.id.languageTraditionalChinese)).isChecked());
    }

    private JsonObject device(String udid) {
        // A linear search of the server's devices table, returning null when no record has this
        // id.
        for (JsonElement device : start.app.server.table("devices")) {
            if (device.getAsJsonObject().get("udid").getAsString().equals(udid)) {
                return device.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void logoutForgetsTheUserAndItsDeviceAndAnotherSchoolOfTheGroupCanBeChosen() throws Exception {
        MainActivity activity = signIn("parent");
        start.awaitSync();
        String udid = SystemHelper.getUdid(start.app);
        // Signing in registered this device with the server.
        assertTrue(device(udid) != null);
        // From a screen opened from another one: Contact → History.
        tapSideMenu("Contact the school");
        waitFor(() -> start.shown() instanceof ContactRecordMainFragment && start.shown().getView() != null);
        ((ContactRecordMainFragment) start.shown()).listView.performItemClick(null, 1, 1);
        waitFor(() -> start.shown() instanceof ContactRecordsListFragment);

        tapSideMenu(activity.getString(R.string.logout_title));
        assertEquals(activity.getString(R.string.logout_message), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog starts the logout.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> start.shown() instanceof SelectCustomerFragment);
        assertNull(AppUser.getDefaultUser());
        assertTrue(AppUser.getRelatedUsers().isEmpty());
        // Logout removed the device's record from the server.
        assertNull(device(udid));
        // Once signed out, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).getDrawerLockMode(GravityCompat.START));

        // The kindergarten of the same school group has its own gate.
        start.pickSchool(2);
        waitFor(() -> start.shown() instanceof PasswordAccessFragment);
        // The picked school becomes the default customer.
        assertEquals(2, CustomerInfo.getDefaultCustomer(start.app).customerID);
    }

    @Test
    public void logoutEndsWhenTheServerNoLongerKnowsTheDevice() throws Exception {
        MainActivity activity = signIn("parent");
        start.awaitSync();
        // The school's side forgets the device first (as when an administrator removes it).
        Fixtures.Done removed = new Fixtures.Done();
        // Removing the device at the server before the logout means the app's own unregister finds
        // nothing to remove.
        AppManager.unregisterUserDevice(SystemHelper.getUdid(start.app), removed);
        assertTrue(removed.get());

        tapSideMenu(activity.getString(R.string.logout_title));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout still reaches the school choice, and the user is gone.
        waitFor(() -> start.shown() instanceof SelectCustomerFragment);
        assertNull(AppUser.getDefaultUser());
    }
}
