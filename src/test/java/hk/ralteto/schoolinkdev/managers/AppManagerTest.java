/*
 * Robolectric tests drive AppManager's fetches against the fixture server and then read back what
 * was stored in the ActiveAndroid tables and the shared preferences. Each fetch reports to a
 * Fixtures Done, and get() tells the test whether that fetch succeeded. The first test fetches
 * customer info before it logs in and fetches menus, pages and policies, so app.getCustomerInfo()
 * is already set when the teacher's menu items are filtered. The second test points the static
 * APIHttpClient.baseUrl at another school's path, so every request is refused.
 */
package hk.ralteto.schoolinkdev.managers;

import static hk.ralteto.schoolinkdev.Fixtures.login;
import static hk.ralteto.schoolinkdev.Fixtures.server;
import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.Fixtures.Done;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.htmldialog.HtmlDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AppManager's school data, fetched from the stand-in and stored. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /**
     * The cast is needed because getCustomerInfo() is declared on SchooLinkApplication, not on
     * Application.
     */
    private final SchooLinkApplication app = (SchooLinkApplication) RuntimeEnvironment.getApplication();

    @Test
    public void storesTheSchoolItsMenusPagesAndPolicies() throws Exception {
        Done customer = new Done();
        AppManager.getCustomerInfo(app, customer);
        assertTrue(customer.get());
        assertEquals("Stand-in Primary School", app.getCustomerInfo().getName());
        // Two CustomerInfo rows are expected even though only one school's name is read back.
        assertEquals(2, new Select().from(CustomerInfo.class).count());
        assertEquals(6, new Select().from(AppUserTypes.class).count());
        // The school has the popup feature: notifications pop up until the user turns it off.
        assertTrue(PreferenceHelper.getSharedPreferences(app).getBoolean("notificationPopup", false));

        // The returned user supplies the userID that the stored policies are looked up by below.
        AppUser teacher = login("teacher", "teacher-pass");
        Done menu = new Done(), sideMenu = new Done(), startupPages = new Done(), pages = new Done();
        AppManager.getAppMenuItems(menu);
        AppManager.getMobileSideMenu(sideMenu);
        AppManager.getStartupPages(startupPages);
        AppManager.getPages(pages);
        // All four fetches are started before any result is read, so they may run at the same
        // time; && stops at the first failure, and the assertion fails either way.
        assertTrue(menu.get() && sideMenu.get() && startupPages.get() && pages.get());
        // 21 items are stored, but the teacher's filtered list below keeps 17, so 4 are left out
        // for that user type.
        assertEquals(21, new Select().from(AppMenuItems.class).count());
        // The teacher sees the items that the teacher's user type may use.
        assertEquals(17, AppMenuItems.getAllMenuItems(app.getCustomerInfo(), teacher).size());
        assertEquals(14, new Select().from(MobileSideMenu.class).count());
        // The startup pages are the kindergarten's: the main school has none.
        assertEquals(0, new Select().from(StartupPage.class).count());
        // Finding page 302 and reading back the same pageID shows that pages are stored under
        // their server id.
        assertEquals(302, Pages.findPage(302).pageID);

        // The policies are stored for the user and shown one by one until each is accepted.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The dialog appears asynchronously, so the test waits for its fragment tag before it
        // counts policies.
        AppManager.showAppPolicies(app, activity);
        FragmentManager fragments = activity.getSupportFragmentManager();
        waitFor(() -> fragments.findFragmentByTag("tagHtmlDialogFragment") != null);
        assertEquals(2, AppPolicy.findPolicies(teacher.userID).size());
        // Confirming through the static listener accepts the policy on screen, which takes the
        // stored count from 2 to 1.
        HtmlDialogFragment.listener.onConfirm();
        assertEquals(1, AppPolicy.findPolicies(teacher.userID).size());
    }

    @Test
    public void aRefusedKeyReachesTheCallbackAsAFailure() throws Exception {
        login("teacher", "teacher-pass");
        // The sub-school's address with the main school's keys.
        APIHttpClient.baseUrl = "https://" + server().hostPort + "/kg";
        Done customer = new Done(), menu = new Done(), pages = new Done(), sideMenu = new Done();
        AppManager.getCustomerInfo(app, customer);
        AppManager.getAppMenuItems(menu);
        AppManager.getPages(pages);
        AppManager.getMobileSideMenu(sideMenu);
        assertFalse(customer.get());
        assertFalse(menu.get());
        assertFalse(pages.get());
        assertFalse(sideMenu.get());
        // A refused fetch leaves no CustomerInfo rows behind.
        assertEquals(0, new Select().from(CustomerInfo.class).count());
    }
}
