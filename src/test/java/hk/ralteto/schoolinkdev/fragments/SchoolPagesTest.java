/*
 * Drives the signed-in app through Robolectric to check the album, calendar, startup-page and
 * school-page screens against the test server behind AppStart. Each test stores a signed-in user
 * with WebModulesTest.startSignedIn. It then taps home-grid items, side-menu entries and list
 * rows, and waits for each next screen with shown or waitForNew, because screens appear
 * asynchronously. Web screens are checked through the HTML they load with a base URL. Links and
 * downloads are checked by fetching the same URL from the server. restore resets the work manager
 * and the default locale that a test may change.
 */
package hk.ralteto.schoolinkdev.fragments;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static hk.ralteto.schoolinkdev.fragments.WebModulesTest.fetch;
import static hk.ralteto.schoolinkdev.fragments.WebModulesTest.startSignedIn;
import static hk.ralteto.schoolinkdev.fragments.WebModulesTest.tapSideMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.fragments.albums.AlbumGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.FolderGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.PhotosGridFragment;
import hk.ralteto.schoolinkdev.fragments.albums.PhotosPagerFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingPagesFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PagesFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioPagesFragment;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.media.Photos;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.Supplier;

import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.fakes.RoboMenuItem;

import hk.schoolink.skhycmcj.R;

/** Albums and photos, the calendar, the school's pages (startup, booking and portfolio pages). */
@RunWith(RobolectricTestRunner.class)
public class SchoolPagesTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own app
     * harness.
     */
    private final AppStart start = new AppStart();

    @After
    public void restore() {
        // Runs after every test, failed ones included, so a test that sets Locale.TAIWAN does not
        // carry its language into the next test's expected paths.
        AppStart.restoreWorkManager();
        Locale.setDefault(Locale.US);
    }

    /** Waits for a screen of the type, with its view, to be shown. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        // Waits for both the type and a created view, because callers read the fragment's lists
        // and views as soon as it is returned.
        waitFor(() -> type.isInstance(start.shown()) && start.shown().getView() != null);
        return (T) start.shown();
    }

    /**
     * Clicks the first home-grid entry whose menuType matches, so the test does not rely on the
     * order in which the server lists home items; if no entry matches it fails with an
     * AssertionError naming the type.
     */
    private void tapHomeItem(int menuType) {
        AppMenuFragment home = shown(AppMenuFragment.class);
        for (int i = 0; i < home.menuItems.size(); i++) {
            if (((AppMenuItems) home.menuItems.get(i)).menuType == menuType) {
                // The click reaches the grid's item-click listener with no row view, and the
                // position also serves as the id.
                home.menuGrid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No home item of type " + menuType);
    }

    /**
     * The row is a supplier so it is recomputed on every poll. It can return -1 while the data is
     * not ready, and the wait ends only when the row lies inside the adapter's count. For example,
     * root.folders.size() == 1 ? 0 : -1 holds off until exactly one folder is listed, then taps
     * row 0.
     */
    private static void tapRow(AbsListView list, Supplier<Integer> row) {
        waitFor(() -> list.getAdapter() != null && row.get() >= 0 && row.get() < list.getAdapter().getCount());
        list.performItemClick(null, row.get(), row.get());
    }

    /**
     * Returns the HTML of the last loadDataWithBaseURL call on the page's WebView, after waiting
     * for one; a page that loads a URL instead would not satisfy this wait.
     */
    private static String html(BaseWebFragment page) {
        waitFor(() -> shadowOf(page.webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aParentOpensAnAlbumOfAFolderSeesAPhotoAndDownloadsTheChosenOnes() throws Exception {
        startSignedIn(start, 1, "parent");
        tapHomeItem(AppMenuItems.TYPE_PHOTO_ALBUM);
        FolderGridFragment root = shown(FolderGridFragment.class);
        // Waits until the root grid lists exactly one folder before tapping it.
        tapRow(root.folderGrid, () -> root.folders.size() == 1 ? 0 : -1);
        // The year's folder holds albums and a sub-folder: its grid shows the sub-folder.
        FolderGridFragment year = (FolderGridFragment) waitForNew(root);
        assertEquals(1, year.folderGrid.getAdapter().getCount());
        tapRow(year.folderGrid, () -> 0);
        AlbumGridFragment sportsDay = shown(AlbumGridFragment.class);
        assertEquals("Relay", sportsDay.albums.get(0).getAlbumName());
        tapRow(sportsDay.albumGrid, () -> 0);
        PhotosGridFragment relay = shown(PhotosGridFragment.class);
        tapRow(relay.gridView, () -> relay.photos.size() == 2 ? 0 : -1);
        PhotosPagerFragment pager = shown(PhotosPagerFragment.class);
        // The pager's title is the photo's position out of the album's count, followed by the
        // photo's title: here photo 1 of 2.
        assertEquals("1 / 2  Finish line", start.controller.get().getTitle().toString());
        // Back to the photo grid; the same fragment instance, relay, is used below.
        start.controller.get().popContent();

        // Save photos: choose both, confirm, and each goes to the downloads under the album's name and its place.
        shown(PhotosGridFragment.class);
        // Turns on selection for saving; the two setItemChecked calls then choose photos 0 and 1.
        relay.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_photos));
        relay.gridView.setItemChecked(0, true);
        relay.gridView.setItemChecked(1, true);
        // The grid's action mode is held in a private field of AbsListView, so it is read by
        // reflection and passed to onActionItemClicked as the framework would pass it.
        Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
        mode.setAccessible(true);
        relay.onActionItemClicked((ActionMode) mode.get(relay.gridView), new RoboMenuItem(R.id.action_save_photos));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirms the save dialog; the downloads are queued only after this.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadManager downloads = (DownloadManager) start.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // One download request is expected for each chosen photo.
        waitFor(() -> shadowOf(downloads).getRequestCount() == 2);
        for (int i = 0; i < 2; i++) {
            ShadowDownloadManager.ShadowRequest photo = shadowOf(shadowOf(downloads).getRequest(i));
            // Titles use the album's name and number the photos from 1 in request order: request 0
            // is "Relay (1).jpg" and request 1 is "Relay (2).jpg".
            assertEquals("Relay (" + (i + 1) + ").jpg", photo.getTitle().toString());
            // Each request points at its photo's image path on the server; the inline array gives
            // the expected file name for each request index.
            assertTrue(photo.getUri().toString().endsWith("/images/photos/" + new String[]{"3", "9200"}[i] + ".jpg"));
            // Fetching the same URI shows that the server serves the file; try-with-resources
            // closes the response.
            try (Response served = fetch(photo.getUri().toString())) {
                assertEquals(200, served.code());
            }
        }
        // Once the save is done, the grid has left its selection mode.
        assertEquals(GridView.CHOICE_MODE_NONE, relay.gridView.getChoiceMode());
    }

    @Test
    public void aSchoolThatShowsNoFoldersListsTheAlbumsOfEveryFolderAndSubFolder() throws Exception {
        // The kindergarten (customer 2) lands on its startup page list rather than the home grid,
        // so that screen is awaited before the side menu is used.
        startSignedIn(start, 2, "kgparent");
        shown(StartupPageListFragment.class);
        tapSideMenu(start, 3);
        AlbumGridFragment albums = shown(AlbumGridFragment.class);
        // Albums load asynchronously, so the count is awaited; the two albums come from the
        // school's folders and sub-folders, Spring outing first.
        waitFor(() -> albums.albums.size() == 2);
        assertEquals("Spring outing", albums.albums.get(0).getAlbumName());
        assertEquals("Christmas party", albums.albums.get(1).getAlbumName());
        tapRow(albums.albumGrid, () -> 1);
        PhotosGridFragment party = shown(PhotosGridFragment.class);
        waitFor(() -> party.photos.size() == 1);
        assertEquals("Santa", ((Photos) party.photos.get(0)).title);
    }

    /**
     * Waits for any screen other than old that has its view, and returns it without checking its
     * type.
     */
    private Fragment waitForNew(Fragment old) {
        waitFor(() -> start.shown() != old && start.shown().getView() != null);
        return start.shown();
    }

    @Test
    public void theMonthCalendarListsTheShownMonthsEventsAndMarksTheirDays() throws Exception {
        startSignedIn(start, 1, "parent");
        tapHomeItem(AppMenuItems.TYPE_CALENDAR);
        CalendarMainFragment calendar = shown(CalendarMainFragment.class);
        // Waits for events to arrive, then steps back a month at a time until the month key,
        // written year-dash-month, matches the month the seed events are in.
        waitFor(() -> !calendar.itemsByDate.isEmpty());
        while (!calendar.getMonthKey().equals("2024-09")) {
            calendar.caldroidFragment.prevMonth();
        }
        ListView events = calendar.calendarListView;
        // The list holds only the shown month's events: two in that month and one in the next.
        assertEquals(2, events.getAdapter().getCount());
        calendar.caldroidFragment.nextMonth();
        assertEquals(1, events.getAdapter().getCount());
        // Renders row 0 with the adapter to read its text1 label.
        TextView event = events.getAdapter().getView(0, null, events).findViewById(android.R.id.text1);
        assertEquals("Sports day", event.getText().toString());
    }

    @Test
    public void aKindergartenParentGetsTheWebCalendarInTheirLanguage() throws Exception {
        // Set before the app starts, so the app builds its web paths in Traditional Chinese;
        // restore resets it.
        Locale.setDefault(Locale.TAIWAN);
        startSignedIn(start, 2, "kgparent");
        shown(StartupPageListFragment.class);
        tapSideMenu(start, 4);
        String html = html(shown(CalendarWebFragment.class));
        // The loaded HTML refers to the calendar by a relative src that carries the zh_tw prefix
        // and the kindergarten's customer and user IDs.
        assertTrue(html, html.contains("src=\"/zh_tw/calendar/view?customerID=2&userID=202\""));
        try (Response page = fetch("https://" + start.app.server.hostPort + "/zh_tw/calendar/view?customerID=2&userID=202")) {
            assertEquals(200, page.code());
            // The regex uses (?s) so that . crosses lines, and a negative lookahead over the whole
            // body. It passes only when "Parents' open day" appears and "First day of school" does
            // not: the kindergarten's events without the main school's.
            assertTrue("the kindergarten's events only", page.body().string().matches("(?s)(?!.*First day of school).*Parents' open day.*"));
        }
    }

    @Test
    public void theStartupPagesShowAfterSignInAndTheirLinkPageOpensItsLink() throws Exception {
        startSignedIn(start, 2, "kgparent");
        StartupPageListFragment welcome = shown(StartupPageListFragment.class);
        // A kindergarten parent sees the startup pages first, under the title Welcome.
        assertEquals("Welcome", start.controller.get().getTitle().toString());
        tapRow(welcome.listView, () -> 0);
        // Row 0 is a content page, shown as HTML.
        assertTrue(html(shown(StartupPageFragment.class)).contains("What to bring on the first days."));
        start.controller.get().popContent();

        // Row 1 is a link page: tapping it starts a view intent with the link instead of pushing a
        // screen.
        tapRow(shown(StartupPageListFragment.class).listView, () -> 1);
        Intent link = shadowOf(start.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://" + start.app.server.hostPort + "/kg/files/parents-guide.pdf", link.getDataString());
        // The server serves the linked guide as a PDF.
        try (Response guide = fetch(link.getDataString())) {
            assertEquals("application/pdf", guide.header("Content-Type"));
        }
        // Back from the startup page is the landing page.
        start.controller.get().popContent();
        shown(MainFragment.class);
    }

    @Test
    public void theSchoolsPagesAndTheBookingAndPortfolioPagesOpen() throws Exception {
        startSignedIn(start, 1, "teacher");
        // The teacher at the main school opens the school pages from the home grid.
        tapHomeItem(AppMenuItems.TYPE_PAGE);
        PageListFragment rules = shown(PageListFragment.class);
        tapRow(rules.listView, () -> 0);
        assertTrue(html(shown(PagesFragment.class)).contains("Summer and winter uniform."));

        // Two pops, from the page back to the list and from the list back to the home grid, where
        // tapHomeItem looks for AppMenuFragment.
        start.controller.get().popContent();
        start.controller.get().popContent();
        tapHomeItem(AppMenuItems.TYPE_BOOKING);
        BookingMainFragment booking = shown(BookingMainFragment.class);
        // Waits for all five booking titles, then taps the last one.
        tapRow(booking.listView, () -> booking.titles.size() == 5 ? 4 : -1);
        assertTrue(html(shown(BookingPagesFragment.class)).contains("Book at most 30 days ahead."));

        tapSideMenu(start, 19);
        PortfolioMainFragment portfolio = shown(PortfolioMainFragment.class);
        // The row is found by its text; indexOf gives -1 until the item is loaded, which keeps
        // tapRow waiting.
        tapRow(portfolio.listView, () -> portfolio.menuItems.indexOf("About the portfolio"));
        assertTrue(html(shown(PortfolioPagesFragment.class)).contains("Record your activities here."));
    }
}
