package hk.ralteto.schoolinkdev;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.PushWebViewFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.schoolink.skhycmcj.R;

/** The start of the app: choosing a school, signing in and landing, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * AppStart.
     */
    private final AppStart start = new AppStart();

    @After
    public void restoreTheWorkManager() {
        AppStart.restoreWorkManager();
    }

    @Test
    public void firstStartShowsTheSchoolPickerPageWithATokenOfTheServer() throws Exception {
        start.start();

        // Both conditions are awaited because the URL is read on the next line; the fragment can
        // be shown before its web view has loaded anything, and the URL would then be null.
        waitFor(() -> start.shown() instanceof SelectCustomerFragment
                && shadowOf(((SelectCustomerFragment) start.shown()).webView).getLastLoadedUrl() != null);
        String url = shadowOf(((SelectCustomerFragment) start.shown()).webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://" + start.app.server.hostPort + "/en/selectCustomer/index?access_token="));
        // The server shows its page only for a token it gave.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, page.code());
        }
    }

    @Test
    public void aChosenSchoolLeadsToSignInAndItsParentLandsOnTheHomeGrid() throws Exception {
        start.start();
        start.chooseSchool(1);
        // chooseSchool(1) leaves school 1 stored as the default customer.
        assertEquals(1, CustomerInfo.getDefaultCustomer(start.app).customerID);
        // The picked school came with its sub-school, stored under it, and the sub-school's user types.
        List<CustomerInfo> subSchools = new Select().from(CustomerInfo.class).where("parentCustomerID = ?", 1).execute();
        assertEquals(1, subSchools.size());
        assertEquals(2, subSchools.get(0).customerID);
        assertEquals("Kindergarten Parent", AppUserTypes.findByCondition("typeID = 6").name);

        start.signIn("parent", "parent-pass");

        waitFor(() -> start.shown() instanceof AppMenuFragment && start.shown().getView() != null);
        // The seed's "parent" signs in as user 102; the related list has two entries, and only the
        // first one's ID is checked.
        assertEquals(102, AppUser.getDefaultUser().userID);
        List<AppUser> related = AppUser.getRelatedUsers();
        assertEquals(2, related.size());
        assertEquals(103, related.get(0).userID);
        // The school's home grid, with the items a parent may see.
        waitFor(() -> ((GridView) start.shown().getView().findViewById(R.id.appMenuGrid)).getAdapter().getCount() > 0);
        // The landing joined the sync, which fetched the messages of the parent and the children.
        start.awaitSync();
        // Any positive count passes, so the check does not depend on how many messages the seed
        // holds.
        assertTrue(Messages.countAllUnreadMessages() > 0);
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheAppsMessageAndAnEmptyOneIsNotSent() throws Exception {
        start.start();
        start.chooseSchool(1);

        // An empty password is caught before any request: its dialog is read at once, without
        // waiting, and the login button stays enabled.
        start.signIn("parent", "");
        assertEquals(start.app.getString(R.string.login_fragment_empty_message), dialogMessage());
        assertTrue(((LoginFragment) start.shown()).loginButton.isEnabled());

        start.signIn("parent", "wrong-pass");
        // The failure message comes only after the server's reply, so it is awaited, unlike the
        // empty-password check.
        waitFor(() -> start.app.getString(R.string.login_fragment_failed_message).equals(dialogMessage()));
        assertTrue(start.shown() instanceof LoginFragment);
        // A refused sign-in stores no default user.
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void aSignedInUserLandsAtOnceAndATappedNotificationOpensItsScreen() throws Exception {
        // Signed in before: the school and its user types, and the user, are stored.
        JsonObject school = start.app.server.pageData("/selectCustomer/index").getAsJsonArray().get(0).getAsJsonObject();
        // A parent ID of 0 stores the school as a main school, as Screens.signIn does for the
        // first school of the picker's data.
        CustomerInfo.saveCustomerInfo(school, 0);
        AppUserTypes.handleJSONArray(start.app, school.getAsJsonArray("appUserTypes"));
        AppUser.updateDefaultUser(Fixtures.userJson(102, 2, "Parent"));

        // The extras isWebView "1" and path are what a tapped notification's intent carries here.
        start.start(new Intent(start.app, MainActivity.class).putExtra("isWebView", "1").putExtra("path", "/leave/index#/new"));

        waitFor(() -> start.shown() instanceof PushWebViewFragment);
        assertEquals("/leave/index#/new", start.shown().getArguments().getSerializable("path"));
        // Back from the notification's screen is the landing page.
        start.controller.get().popContent();
        waitFor(() -> start.shown() instanceof AppMenuFragment);
        start.awaitSync();
    }

    /**
     * Returns null when no dialog has been shown yet; otherwise the text of the latest dialog's
     * message view.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
