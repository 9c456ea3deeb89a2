/*
 * Checks that each web module the app opens loads its school page with an access token and the
 * right user IDs, and that the pages' calls into the app work: payments, files and pull to reload.
 * The static helpers are shared with SchoolPagesTest: startSignedIn stores a signed-in user
 * without the login screens, tapSideMenu finds a side-menu row by type, and fetch, args, withArgs,
 * json and open build requests and screens. Tests move by tapping menus and rows and wait for each
 * screen with shown or page, because screens and page loads arrive asynchronously. page writes the
 * changing token as {t} so that whole URLs can be compared, and signInAgain switches users partway
 * through a test by logging out.
 */
package hk.ralteto.schoolinkdev.fragments;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelpay.PayResp;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Fixtures;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.UserSteps;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.fragments.activities.ActivityMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseActivityAttendanceFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.eca.ECAFragment;
import hk.ralteto.schoolinkdev.fragments.emergency.EmergencyMainFragment;
import hk.ralteto.schoolinkdev.fragments.groupMessage.GroupMessageWebFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkWebFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.fragments.parenting.ParentingMainFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentBalanceFragment;
import hk.ralteto.schoolinkdev.fragments.payment.PaymentClassFragment;
import hk.ralteto.schoolinkdev.fragments.pdf.PdfReaderFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.ManageReportOrderFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioLearningLogbookFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioTeacherApprovalFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioTeacherLearningLogbookFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.SelfAccountViewEngFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.SelfAccountViewFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.spe.SPEFragment;
import hk.ralteto.schoolinkdev.fragments.sticker.StickerWebFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.fragments.webview.CustomMenuPageFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import hk.schoolink.skhycmcj.R;

/**
 * The web modules: each loads its school page with a token and the user's IDs; the calls the pages
 * make into the app (files, payments) and the pull to reload.
 */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

    /**
     * A new harness for each test method, as JUnit creates a new instance per test.
     */
    private final AppStart start = new AppStart();

    @After
    public void restore() {
        // Resetting the locale matters because some tests set TAIWAN, and getOAuthDomain follows
        // the default locale, as the last test shows.
        AppStart.restoreWorkManager();
        Locale.setDefault(Locale.US);
    }

    /** Signs the seed user in at the main school and waits for the home grid and the sync. */
    static void landAs(AppStart start, String username) throws Exception {
        // Goes through the real school choice and login screens, unlike startSignedIn; the
        // password is the username plus "-pass", matching the seeded users.
        start.start();
        start.chooseSchool(1);
        start.signIn(username, username + "-pass");
        // Waits for the home grid, then for the sync started after sign-in, so later reads see the
        // synced data.
        waitFor(() -> start.shown() instanceof AppMenuFragment && start.shown().getView() != null);
        start.awaitSync();
    }

    /**
     * A user who signed in before (the school, its sub-school and their user types, the user, the
     * related users, the home items and pages stored) starts the app.
     */
    static void startSignedIn(AppStart start, int customerID, String username) throws Exception {
        // Takes the first school in the server's school list and stores it and its user types with
        // the argument 0, then stores each sub-school and its user types with 1: the data a
        // previous sign-in would have left.
        JsonObject school = start.app.server.pageData("/selectCustomer/index").getAsJsonArray().get(0).getAsJsonObject();
        CustomerInfo.saveCustomerInfo(school, 0);
        AppUserTypes.handleJSONArray(start.app, school.getAsJsonArray("appUserTypes"));
        for (JsonElement sub : school.getAsJsonArray("subCustomers")) {
            CustomerInfo.saveCustomerInfo(sub.getAsJsonObject(), 1);
            AppUserTypes.handleJSONArray(start.app, sub.getAsJsonObject().getAsJsonArray("appUserTypes"));
        }
        // customerID chooses which stored school becomes the default: 1 for the main school or 2
        // for the kindergarten in these tests.
        CustomerInfo.setDefaultCustomerID(start.app, customerID);
        // The HTTP client is set up before the login and the three loads that use it.
        APIHttpClient.init(start.app);
        Fixtures.login(username, username + "-pass");
        // Each Fixtures.Done is a callback whose get gives a boolean; the related users, home
        // items and pages must all succeed before the app starts, so that it opens already signed
        // in.
        Fixtures.Done related = new Fixtures.Done();
        AppManager.getRelatedUsers(related, () -> { });
        Fixtures.Done homeItems = new Fixtures.Done(), pages = new Fixtures.Done();
        AppManager.getAppMenuItems(homeItems);
        AppManager.getPages(pages);
        assertTrue(related.get() && homeItems.get() && pages.get());
        // The app starts only now, reading the stored school, user and menus, and the test then
        // waits for its sync.
        start.start();
        start.awaitSync();
    }

    /** Taps the side menu's entry of the type. */
    static void tapSideMenu(AppStart start, int type) {
        // The side menu sits in the activity's R.id.menuFrame container, apart from the content
        // stack.
        MenuListFragment menu = (MenuListFragment) start.controller.get().getSupportFragmentManager().findFragmentById(R.id.menuFrame);
        // A one-element array, so the lambda can record the row it finds.
        int[] row = {-1};
        waitFor(() -> {
            // Rows before menuItems.size() are read from the side-menu items' menuType, and later
            // rows from menuHelper.getValue. The loop stops at the first match. The wait repeats
            // until menuHelper exists and a row matches.
            for (int i = 0; menu.menuHelper != null && i < menu.menuHelper.getSize() && row[0] < 0; i++) {
                int at = i < menu.menuItems.size() ? ((MobileSideMenu) menu.menuItems.get(i)).menuType : menu.menuHelper.getValue(i);
                // A row that does not match sets the result back to -1, so the loop ends early
                // only on a match.
                row[0] = at == type ? i : -1;
            }
            return row[0] >= 0;
        });
        // Clicks the row as ListFragment would, with no view and the position as the id.
        menu.onListItemClick(menu.getListView(), null, row[0], row[0]);
    }

    /**
     * Reads alternating keys and values: Integer values go in with putInt and all others as
     * Serializable. For example, args("menu", external) stores one serializable entry under
     * "menu". A value that is neither an Integer nor Serializable throws ClassCastException, and
     * an odd number of arguments runs past the array's end.
     */
    static Bundle args(Object... keysAndValues) {
        Bundle args = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Integer) {
                args.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
            } else {
                args.putSerializable((String) keysAndValues[i], (java.io.Serializable) keysAndValues[i + 1]);
            }
        }
        return args;
    }

    /**
     * Returns the same fragment, so it can be built inline as an argument.
     */
    static Fragment withArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        return fragment;
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Opens the screen on top of the current one, as its menu or list does, and waits for its page. */
    static String open(AppStart start, Fragment fragment) {
        // Pushes the fragment onto the content stack. It waits until the fragment is current, has
        // a view, and its WebView has loaded a URL, then returns that URL. The casts mean that
        // only web screens can be passed.
        start.controller.get().pushContent(fragment);
        waitFor(() -> start.shown() == fragment && fragment.getView() != null
                && shadowOf(((BaseWebFragment) fragment).webView).getLastLoadedUrl() != null);
        return shadowOf(((BaseWebFragment) fragment).webView).getLastLoadedUrl();
    }

    /**
     * Uses a new OkHttpClient, apart from the app's client; callers must close the Response, which
     * they do with try-with-resources.
     */
    static Response fetch(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
    }

    /** The screen of this type, once it is shown with its view. */
    private <T extends Fragment> T shown(Class<T> type) {
        // type.cast checks the type, so the return needs no unchecked cast.
        waitFor(() -> type.isInstance(start.shown()) && start.shown().getView() != null);
        return type.cast(start.shown());
    }

    /**
     * The page that the web screen of this type loads once it is shown, its token (which the school
     * serves the page for) written {t}.
     */
    private String page(Class<? extends BaseWebFragment> type) throws Exception {
        // Waits for a screen of the type whose WebView has loaded a URL. It fetches that URL to
        // show that the server answers 200 for that token, then writes the first hex token as {t}.
        // For example, ...?access_token=3fa9&userID=101 becomes ...?access_token={t}&userID=101.
        waitFor(() -> type.isInstance(start.shown()) && ((BaseWebFragment) start.shown()).webView != null
                && shadowOf(((BaseWebFragment) start.shown()).webView).getLastLoadedUrl() != null);
        String url = shadowOf(((BaseWebFragment) start.shown()).webView).getLastLoadedUrl();
        try (Response page = fetch(url)) {
            assertEquals(url, 200, page.code());
        }
        return url.replaceFirst("access_token=[0-9a-f]+", "access_token={t}");
    }

    /** Taps the row with this text of the list screen of this type. */
    private void tapRow(Class<? extends BaseCommonListFragment> list, int text) {
        // text is a string resource ID, resolved in the app's current language before
        // UserSteps.tap looks for the row with that text.
        UserSteps.tap(shown(list).listView, start.app.getString(text));
    }

    /** The user goes home and logs out, and another user chooses their school (past its gate, once) and signs in. */
    private void signInAgain(int customerID, String username) throws Exception {
        // Side-menu type 8 leads back to the home grid, which the next line waits for.
        tapSideMenu(start, 8);
        shown(AppMenuFragment.class);
        // The screens that the pop to home showed again have had their tokens, as before a user's logout.
        waitFor(() -> APIHttpClient.getHttpClient().dispatcher().queuedCallsCount() + APIHttpClient.getHttpClient().dispatcher().runningCallsCount() == 0);
        // After logout, the school is picked again. A school may show a password gate before its
        // login screen; if it does, the gate's password is entered and its button pressed once.
        start.controller.get().forceLogout();
        start.pickSchool(customerID);
        waitFor(() -> (start.shown() instanceof PasswordAccessFragment || start.shown() instanceof LoginFragment) && start.shown().getView() != null);
        if (start.shown() instanceof PasswordAccessFragment) {
            PasswordAccessFragment gate = (PasswordAccessFragment) start.shown();
            gate.passwordField.setText("little-ones");
            gate.loginButton.performClick();
        }
        shown(LoginFragment.class);
        start.signIn(username, username + "-pass");
        // The landing screen after login depends on the school, so this waits only for any screen
        // other than the login with its view, then for the sync.
        waitFor(() -> !(start.shown() instanceof LoginFragment) && start.shown() != null && start.shown().getView() != null);
        start.awaitSync();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachModuleOpensFromTheAppWithItsPageATokenAndTheUsersIDs() throws Exception {
        // Module pages are expected under the /en path on the test server.
        String site = "https://" + start.app.server.hostPort + "/en";
        // A teacher: the course activities, and the portfolio's logbooks and records to approve.
        startSignedIn(start, 1, "teacher");
        // Side-menu type 9 opens the course menu, where the course activities row is tapped.
        tapSideMenu(start, 9);
        tapRow(CourseMainFragment.class, R.string.course_activities);
        assertEquals(site + "/courseActivity/mainMenu?access_token={t}&userID=101", page(CourseActivityAttendanceFragment.class));
        // Side-menu type 19 opens the portfolio menu.
        tapSideMenu(start, 19);
        tapRow(PortfolioMainFragment.class, R.string.portfolio_teacher_view_learning_logbook);
        assertEquals(site + "/portfolio/teacherLearningLogbook?access_token={t}&userID=101", page(PortfolioTeacherLearningLogbookFragment.class));
        // Back to the portfolio menu before tapping the next row.
        start.controller.get().popContent();
        tapRow(PortfolioMainFragment.class, R.string.portfolio_approve_student_records);
        assertEquals(site + "/portfolio/teacherApproval?access_token={t}&userID=101", page(PortfolioTeacherApprovalFragment.class));

        // A student's portfolio: the logbook, the self accounts and the report order, of the student.
        signInAgain(1, "student");
        tapSideMenu(start, 19);
        // Each row gives the menu text, the screen it should open and the expected path; the
        // parameter order differs between modules and is compared exactly as written.
        Object[][] portfolio = {
                {R.string.portfolio_view_learning_logbook, PortfolioLearningLogbookFragment.class, "/portfolio/learningLogbook?access_token={t}&userID=103"},
                {R.string.portfolio_self_account_chi, SelfAccountViewFragment.class, "/portfolio/description?userID=103&studentUserID=103&access_token={t}"},
                {R.string.portfolio_self_account_eng, SelfAccountViewEngFragment.class, "/portfolio/descriptionEng?userID=103&studentUserID=103&access_token={t}"},
                {R.string.portfolio_manage_report_order, ManageReportOrderFragment.class, "/portfolio/reorderReportSections?defaultUserID=103&userID=103&access_token={t}"}};
        for (Object[] row : portfolio) {
            tapRow(PortfolioMainFragment.class, (Integer) row[0]);
            assertEquals(site + row[2], page((Class<? extends BaseWebFragment>) row[1]));
            // Back to the portfolio menu for the next row.
            start.controller.get().popContent();
        }

        // The kindergarten's teacher, from its group message tab and its side menu (the school's default one).
        signInAgain(2, "kgteacher");
        // The kindergarten shows its startup pages after sign-in; popping them lands on the main
        // screen, where the tab bar is visible.
        waitFor(() -> start.shown() instanceof StartupPageListFragment);
        start.controller.get().popContent();
        shown(MainFragment.class);
        assertEquals(View.VISIBLE, start.controller.get().findViewById(R.id.tabBar).getVisibility());
        View groupMessages = start.controller.get().findViewById(R.id.tabGroupMessage);
        assertEquals(View.VISIBLE, groupMessages.getVisibility());
        groupMessages.performClick();
        // The group message tab opens its page with the kindergarten teacher's user ID, 201.
        assertEquals(site + "/groupMessage/app?access_token={t}&userID=201", page(GroupMessageWebFragment.class));
        // Side-menu types of the kindergarten teacher's modules, each with the screen and path it
        // should load. They are opened one after another from the side menu without popping.
        Object[][] teacher = {
                {18, LeaveApplicationWebFragment.class, "/leave/index?access_token={t}&defaultUserID=201&userID=201"},
                {34, TeacherLeaveMainFragment.class, "/teacherLeaveReact/index?userID=201&access_token={t}"},
                {23, PaymentClassFragment.class, "/payment/class?access_token={t}&userID=201"},
                {33, ECAFragment.class, "/eca/index?access_token={t}&userID=201"},
                {32, SPEFragment.class, "/spe/index?access_token={t}&userID=201"},
                {20, ScheduleMainFragment.class, "/schedule/index?access_token={t}&userID=201"}};
        for (Object[] entry : teacher) {
            tapSideMenu(start, (Integer) entry[0]);
            assertEquals(site + entry[2], page((Class<? extends BaseWebFragment>) entry[1]));
        }
        // Tapped notifications: a teacher leave's react link, and a web page's path.
        start.controller.newIntent(new Intent(start.app, MainActivity.class).putExtra("leaveReactUrl", "#/leave/1"));
        assertEquals(site + "/teacherLeaveReact/index?userID=201&access_token={t}#/leave/1", page(TeacherLeaveMainFragment.class));
        // isWebView with a path opens that path in PushWebViewFragment; the token and the user's
        // IDs go into the query, before the path's #/new fragment.
        start.controller.newIntent(new Intent(start.app, MainActivity.class).putExtra("isWebView", "1").putExtra("path", "/leave/index#/new"));
        assertEquals(site + "/leave/index?access_token={t}&defaultUserID=201&userID=201#/new", page(PushWebViewFragment.class));

        // The kindergarten's parent, in Chinese: the balance, parenting, activities and stickers.
        Locale.setDefault(Locale.TAIWAN);
        signInAgain(2, "kgparent");
        // Type 23 opened class payments for the teacher but opens the balance for this parent, so
        // the screen a type opens also depends on the user.
        Object[][] parent = {
                {23, PaymentBalanceFragment.class, "/payment/history?access_token={t}&userID=202"},
                {25, ParentingMainFragment.class, "/parenting/index?access_token={t}&userID=202"},
                {22, ActivityMainFragment.class, "/activity/index?access_token={t}&userID=202"},
                {260, StickerWebFragment.class, "/sticker/index?access_token={t}&defaultUserID=202"}};
        for (Object[] entry : parent) {
            tapSideMenu(start, (Integer) entry[0]);
            // The same module paths, under the /zh_tw prefix instead of /en.
            assertEquals("https://" + start.app.server.hostPort + "/zh_tw" + entry[2], page((Class<? extends BaseWebFragment>) entry[1]));
        }
    }

    @Test
    public void theApiItemShowsItsCountAndItsPagesPaymentsAnswerUnpaidUntilWeChatSaysPaid() throws Exception {
        landAs(start, "teacher");
        AppMenuFragment home = (AppMenuFragment) start.shown();
        // Walks the home items to the index of the first one of type API.
        int canteen = 0;
        while (((AppMenuItems) home.menuItems.get(canteen)).menuType != AppMenuItems.TYPE_API) {
            canteen++;
        }
        AppMenuItems item = (AppMenuItems) home.menuItems.get(canteen);
        // The item's count arrives after landing, so the test waits for 2 before rendering the
        // cell and reading its badge.
        waitFor(() -> item.notificationCount == 2);
        View cell = home.menuGrid.getAdapter().getView(canteen, null, home.menuGrid);
        assertEquals("2", ((TextView) cell.findViewById(R.id.menuBadge)).getText().toString());

        home.menuGrid.performItemClick(null, canteen, canteen);
        waitFor(() -> start.shown() instanceof AppMenuAPIFragment && ((AppMenuAPIFragment) start.shown()).webView != null
                && shadowOf(((AppMenuAPIFragment) start.shown()).webView).getLastLoadedUrl() != null);
        AppMenuAPIFragment page = (AppMenuAPIFragment) start.shown();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        // The token varies, so it is read from the URL and put into the expected URL: the API
        // item's path on the OAuth domain, with userID and username added.
        String token = HttpUrl.get(url).queryParameter("access_token");
        assertEquals(OAuthManager.getOAuthDomain(start.app) + "/custom/canteen?access_token=" + token + "&userID=101&username=teacher", url);
        try (Response served = fetch(url)) {
            assertEquals(200, served.code());
        }

        // Alipay answers the page's calls, an order to sign and a signed one (without its app or servers: not paid).
        String[][] alipayCalls = {{"makePaymentAlipay", "{\"orderSpec\":\"out_trade_no=\\\"C1\\\"&total_amount=\\\"12.5\\\"\",\"signedString\":\"\"}"},
                {"makePaymentBocAlipay", "{\"orderString\":\"out_trade_no=\\\"C2\\\"&total_amount=\\\"12.5\\\"&sign=\\\"s\\\"&sign_type=\\\"RSA2\\\"\"}"}};
        // Each call passes the JSON argument to the page's named handler and completes the future
        // with its answer within 20 seconds; the answer's resultStatus must not be "9000".
        for (String[] call : alipayCalls) {
            CompletableFuture<String> alipay = new CompletableFuture<>();
            page.webView.call(call[0], call[1], alipay::complete);
            assertNotEquals(call[0], "9000", json(alipay.get(20, TimeUnit.SECONDS)).get("resultStatus").getAsString());
        }
        // WeChat gets the request; its answer (the test's own) reaches the page.
        CompletableFuture<String> wechat = new CompletableFuture<>();
        page.webView.call("makePaymentBocWechat", "{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pre1\",\"noncestr\":\"n\","
                + "\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}", wechat::complete);
        // The WeChat call gets no answer by itself; it waits for onResp.
        assertFalse(wechat.isDone());
        PayResp paid = new PayResp();
        paid.errCode = 0;
        // The test plays WeChat's answer with errCode 0, and the page's callback receives it as
        // JSON.
        page.onResp(paid);
        assertEquals("0", json(wechat.get()).get("errCode").getAsString());
    }

    @Test
    public void theCustomMenuPageOpensWithATokenOrAsAnExternalLinkAndNotWithoutAToken() throws Exception {
        startSignedIn(start, 1, "teacher");
        // The side-menu entry of this type opens CustomMenuPageFragment, which the wait expects.
        tapSideMenu(start, 2228224);
        waitFor(() -> start.shown() instanceof CustomMenuPageFragment && ((CustomMenuPageFragment) start.shown()).webView != null
                && shadowOf(((CustomMenuPageFragment) start.shown()).webView).getLastLoadedUrl() != null);
        CustomMenuPageFragment roster = (CustomMenuPageFragment) start.shown();
        String url = shadowOf(roster.webView).getLastLoadedUrl();
        String token = HttpUrl.get(url).queryParameter("access_token");
        // The URL carries the token and userID in its query, then #/week as its fragment.
        assertEquals(OAuthManager.getOAuthDomain(start.app) + "/custom/roster?access_token=" + token + "&userID=101#/week", url);
        try (Response served = fetch(url)) {
            assertEquals(200, served.code());
        }
        // A token the server refuses (OAuthManager hands on null) loads nothing.
        roster.onTokenReceived(null);
        assertEquals(url, shadowOf(roster.webView).getLastLoadedUrl());

        // An external address opens as it is, with no token asked for.
        MobileSideMenu external = new MobileSideMenu();
        external.menuType = 2228224;
        external.apiEndPoint = "https://example.org/roster";
        external.apiParams = "userID";
        assertTrue(external.isExternalURL());
        // The external address loads with access_token=null and userID=101 added, without a token
        // being requested.
        assertEquals("https://example.org/roster?access_token=null&userID=101", open(start, withArgs(new CustomMenuPageFragment(), args("menu", external))));
        AppMenuItems apiItem = new AppMenuItems();
        // Absolute http and https addresses count as external; a path on the school's server does
        // not.
        apiItem.apiEndPoint = "http://example.org/menu";
        assertTrue(apiItem.isExternalURL());
        apiItem.apiEndPoint = "/custom/canteen";
        assertFalse(apiItem.isExternalURL());
    }

    @Test
    public void aHomeworkFileOpensInThePdfReaderAndIsDownloadedWhereNoAppOpensIt() throws Exception {
        startSignedIn(start, 1, "parent");
        // Side-menu type 35 opens the homework list of the parent's children, which has two rows.
        tapSideMenu(start, 35);
        waitFor(() -> start.shown() instanceof HomeworkMainFragment && ((HomeworkMainFragment) start.shown()).listView.getAdapter() != null);
        HomeworkMainFragment children = (HomeworkMainFragment) start.shown();
        assertEquals(2, children.listView.getAdapter().getCount());
        children.listView.performItemClick(null, 0, 0);
        waitFor(() -> start.shown() instanceof HomeworkWebFragment && ((HomeworkWebFragment) start.shown()).webView != null
                && shadowOf(((HomeworkWebFragment) start.shown()).webView).getLastLoadedUrl() != null);
        HomeworkWebFragment homework = (HomeworkWebFragment) start.shown();
        // page serves only as the assertion's message.
        String page = HttpUrl.get(shadowOf(homework.webView).getLastLoadedUrl()).encodedPath();
        // Row 0 is child 103, with the parent, 102, as defaultUserID.
        assertTrue(page, shadowOf(homework.webView).getLastLoadedUrl().contains("userID=103&defaultUserID=102"));

        // Pulled down, the page loads again.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(homework.swipeRefreshLayout)).onRefresh();
        assertEquals(1, shadowOf(homework.webView).getReloadInvocations());

        // The page's file button: the PDF opens in the app's reader.
        JsonObject file = start.app.server.pageData("/homework/index?userID=103&defaultUserID=102").getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("attachment");
        homework.webView.call("openFileWeb", file.toString(), null);
        waitFor(() -> start.shown() instanceof PdfReaderFragment && ((PdfReaderFragment) start.shown()).webView != null);
        PdfReaderFragment reader = (PdfReaderFragment) start.shown();
        String pdf = file.get("url").getAsString();
        // The reader loads the PDF viewer with the file's URL, URL-encoded, as its parameter.
        assertEquals(BaseWebFragment.PDF_VIEWER_URL + URLEncoder.encode(pdf, "UTF-8"), shadowOf(reader.webView).getLastLoadedUrl());
        try (Response served = fetch(pdf)) {
            assertEquals("application/pdf", served.header("Content-Type"));
            assertTrue(served.body().string().startsWith("%PDF-"));
        }

        // "Open in" hands it to another app, or downloads it where none takes PDFs.
        shadowOf(start.controller.get()).clickMenuItem(R.id.open_in);
        Intent opened = shadowOf(start.app).getNextStartedActivity();
        assertEquals(pdf, opened.getDataString());
        assertEquals("application/pdf", opened.getType());
        shadowOf(start.app).checkActivities(true);
        shadowOf(start.controller.get()).clickMenuItem(R.id.open_in);
        DownloadManager downloads = (DownloadManager) start.app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(pdf, download.getUri().toString());
        // The download goes to the public Downloads directory under the file's own name.
        assertTrue(download.getDestination().toString().endsWith(Environment.DIRECTORY_DOWNLOADS + "/maths-p12.pdf"));
    }

    @Test
    public void aTeacherSendsAnEmergencyAlertFromAChosenPlace() throws Exception {
        // The kindergarten teacher lands on the startup pages; side-menu type 21 opens the
        // emergency screen, which is used once its places have loaded.
        startSignedIn(start, 2, "kgteacher");
        waitFor(() -> start.shown() instanceof StartupPageListFragment);
        tapSideMenu(start, 21);
        waitFor(() -> start.shown() instanceof EmergencyMainFragment && ((EmergencyMainFragment) start.shown()).locations.size() > 0);
        EmergencyMainFragment emergency = (EmergencyMainFragment) start.shown();
        // Sending asks for confirmation in a dialog; after confirming, a dialog with the
        // emergency_sent message is awaited.
        emergency.getView().findViewById(R.id.sendButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> start.app.getString(R.string.emergency_sent).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void theOAuthDomainFollowsTheLanguage() {
        // Each locale maps to a path prefix on the OAuth domain: US and France to /en, Taiwan to
        // /zh_tw, China to /zh_cn, and zh-HK to none.
        String domain = "https://" + start.app.server.hostPort;
        Object[][] languages = {{Locale.US, "/en"}, {Locale.TAIWAN, "/zh_tw"}, {Locale.CHINA, "/zh_cn"}, {new Locale("zh", "HK"), ""}, {Locale.FRANCE, "/en"}};
        for (Object[] language : languages) {
            Locale.setDefault((Locale) language[0]);
            assertEquals(domain + language[1], OAuthManager.getOAuthDomain(start.app));
        }
    }
}
