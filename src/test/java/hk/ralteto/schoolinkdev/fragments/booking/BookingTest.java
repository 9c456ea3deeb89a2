/*
 * Tests the booking screens as the signed-in teacher through the UI: the home list, the native
 * new-request form, the web pages it opens, and the form's checks. Form helpers pick choices row
 * by row in the same order a user would, and labels come from the app's string resources, so the
 * assertions follow the app's text. After a submit the test reads the server's bookings back and
 * compares them with what was entered. The WorkManager is restored after each test.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static hk.ralteto.schoolinkdev.UserSteps.choose;
import static hk.ralteto.schoolinkdev.UserSteps.dialog;
import static hk.ralteto.schoolinkdev.UserSteps.message;
import static hk.ralteto.schoolinkdev.UserSteps.ok;
import static hk.ralteto.schoolinkdev.UserSteps.position;
import static hk.ralteto.schoolinkdev.UserSteps.rows;
import static hk.ralteto.schoolinkdev.UserSteps.tap;
import static hk.ralteto.schoolinkdev.UserSteps.tapRow;
import static hk.ralteto.schoolinkdev.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quemb.qmbform.descriptor.RowDescriptor;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Fixtures;
import hk.ralteto.schoolinkdev.UserSteps;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.schoolink.skhycmcj.R;

/** Booking as a teacher: the home list, a request through the native form, the web pages, and the form's rules. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    private final UserSteps user = new UserSteps();

    @After
    public void restoreTheWorkManager() {
        AppStart.restoreWorkManager();
    }

    /**
     * Resolves a string resource through the running app, so row labels and dialog texts are
     * compared in the app's own language.
     */
    private String text(int id) {
        return user.start.app.getString(id);
    }

    /**
     * Opens the native new-request form; formDescriptor is set only once the form is built, so
     * callers get a form whose rows can be tapped.
     */
    private BookingNewRequestFragment newRequest() throws Exception {
        user.signIn("teacher");
        user.tapHomeItem("Booking");
        tap(user.shown(BookingMainFragment.class).listView, text(R.string.booking_menu_new_request));
        BookingNewRequestFragment form = user.shown(BookingNewRequestFragment.class);
        waitFor(() -> form.formDescriptor != null);
        return form;
    }

    /** Chooses the Rooms type, the music room and periods 1 to 2, and types the purpose. */
    private void musicRoomForPeriodsOneToTwo(BookingNewRequestFragment form) {
        // The resource type is picked first; the resource choices offered then include "any" for
        // the chosen type, as the projector test shows.
        tapRow(form.listView, text(R.string.booking_resource_type));
        choose("Rooms");
        tapRow(form.listView, text(R.string.booking_resource));
        choose("Music room");
        tapRow(form.listView, text(R.string.booking_start_period));
        choose("Period 1 (08:30 - 09:10)");
        tapRow(form.listView, text(R.string.booking_end_period));
        choose("Period 2 (09:10 - 09:50)");
        type(form.listView, text(R.string.booking_purpose), "Choir practice");
    }

    @Test
    public void aTeacherBooksTheMusicRoomEveryWeekThroughTheNativeForm() throws Exception {
        user.signIn("teacher");
        user.tapHomeItem("Booking");
        BookingMainFragment home = user.shown(BookingMainFragment.class);
        // The fixed rows, the manage row with the count of pending requests, then the school's booking page.
        position(home.listView, "Booking rules");
        assertEquals(Arrays.asList(text(R.string.booking_menu_timetable), text(R.string.booking_menu_new_request), text(R.string.booking_menu_my_bookings),
                text(R.string.booking_menu_manage_bookings) + " | 1", "Booking rules"), rows(home.listView));

        tap(home.listView, text(R.string.booking_menu_new_request));
        BookingNewRequestFragment form = user.shown(BookingNewRequestFragment.class);
        musicRoomForPeriodsOneToTwo(form);
        type(form.listView, text(R.string.booking_remarks), "Piano needed");
        // Every week on today's weekday, until two weeks on.
        LocalDate today = LocalDate.now();
        tapRow(form.listView, text(R.string.booking_is_recurring));
        tapRow(form.listView, text(R.string.booking_repeat_until));
        choose(text(R.string.booking_until_specific_date));
        tapRow(form.listView, text(R.string.booking_end_date));
        ((DatePickerDialog) dialog()).updateDate(today.plusWeeks(2).getYear(), today.plusWeeks(2).getMonthOfYear() - 1, today.plusWeeks(2).getDayOfMonth());
        ok();
        // Ticks the weekday row whose short English name matches today, such as "Mon", so each
        // recurrence falls on today's weekday.
        tapRow(form.listView, today.dayOfWeek().getAsShortText(Locale.ENGLISH));
        user.tapAction(R.id.actionButton);

        // A row per date, the free music room chosen on each.
        BookableResourcesFragment resources = user.shown(BookableResourcesFragment.class);
        waitFor(() -> resources.datesSection != null);
        List<String> dates = new ArrayList<>();
        // Each row is tagged with its date and holds the resource chosen for it. With the end date
        // inclusive, today plus two weeks gives three rows: today, one week on and two weeks on.
        for (RowDescriptor row : resources.datesSection.getRows()) {
            dates.add(row.getTag() + " " + row.getValue().getValue());
        }
        assertEquals(Arrays.asList(today + " Music room", today.plusWeeks(1) + " Music room", today.plusWeeks(2) + " Music room"), dates);
        // Submits the resources; the first ok closes a dialog before the success message is read
        // and closed, after which the home list shows again.
        user.tapAction(R.id.actionButton);
        ok();
        assertEquals(text(R.string.booking_success_message), message(dialog()));
        ok();
        user.shown(BookingMainFragment.class);

        List<String> booked = new ArrayList<>();
        // Reads the teacher's bookings from the server and keeps only those with this purpose, so
        // other bookings in its data do not change the list. The period IDs are printed as JSON,
        // so numbers come out as 1 and 2.
        for (JsonElement b : user.start.app.server.pageData("/booking/myBookings?userID=101").getAsJsonArray()) {
            JsonObject booking = b.getAsJsonObject();
            if (booking.get("bookingPurpose").getAsString().equals("Choir practice")) {
                booked.add(booking.get("calendarDate").getAsString() + " " + booking.get("resourceName").getAsString() + " periods "
                        + booking.get("startPeriodID") + "-" + booking.get("endPeriodID") + ", " + booking.get("remarks").getAsString());
            }
        }
        assertEquals(Arrays.asList(today + " Music room periods 1-2, Piano needed", today.plusWeeks(1) + " Music room periods 1-2, Piano needed",
                today.plusWeeks(2) + " Music room periods 1-2, Piano needed"), booked);
    }

    @Test
    public void theTimetableTheWebFormMyBookingsAndManageBookingsPagesOpenWithATokenOfTheServer() throws Exception {
        user.signIn("teacher");
        // The school books through its web form.
        BookingSettings.updateObject(Fixtures.json("{\"customerID\":1,\"enableMultipleBooking\":1}"));
        user.tapHomeItem("Booking");
        String[][] pages = {{text(R.string.booking_menu_timetable), "/booking/timetable?"}, {text(R.string.booking_menu_new_request), "/bookings/new?"},
                {text(R.string.booking_menu_my_bookings), "/booking/myBookings?"}, {text(R.string.booking_menu_manage_bookings), "/booking/manage?"}};
        // Index i of screens is the fragment each pages row is expected to open.
        Class<?>[] screens = {BookingTimetableFragment.class, BookingNewFormFragment.class, MyBookingsFragment.class, ManageBookingFragment.class};
        for (int i = 0; i < pages.length; i++) {
            tap(user.shown(BookingMainFragment.class).listView, pages[i][0]);
            BaseOAuthWebFragment page = (BaseOAuthWebFragment) user.shown(screens[i].asSubclass(BaseOAuthWebFragment.class));
            // The URL is loaded after the fragment starts, so the test waits until the shadow
            // WebView has recorded one.
            waitFor(() -> shadowOf(page.webView).getLastLoadedUrl() != null);
            String url = shadowOf(page.webView).getLastLoadedUrl();
            assertTrue(url, url.startsWith("https://" + user.start.app.server.hostPort + "/en" + pages[i][1]) && url.contains("userID=101"));
            // Requests the same URL with a fresh client; a 200 shows the server accepts the query
            // the app built, token included.
            try (Response shown = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals(url, 200, shown.code());
            }
            // Pops back to the booking home list so the next row is tapped from it.
            user.start.controller.get().popContent();
        }
    }

    @Test
    public void consecutiveDaysChosenForTheProjectorGoWhenAnyEquipmentIsChosenInstead() throws Exception {
        BookingNewRequestFragment form = newRequest();
        tapRow(form.listView, text(R.string.booking_resource_type));
        choose("Equipment");
        tapRow(form.listView, text(R.string.booking_resource));
        choose("Projector");
        tapRow(form.listView, text(R.string.booking_is_consecutive));
        // Ticking consecutive adds the consecutive-days row, and position finds it before the
        // resource is changed.
        position(form.listView, text(R.string.booking_consecutive_days));

        tapRow(form.listView, text(R.string.booking_resource));
        // Choosing "any" equipment must keep the form open and drop the consecutive section: the
        // field is null and no row carries its label.
        choose(String.format(text(R.string.booking_any), "Equipment"));
        assertTrue(user.start.shown() instanceof BookingNewRequestFragment);
        assertEquals(null, form.consecutiveSection);
        assertTrue(rows(form.listView).stream().noneMatch(row -> row.contains(text(R.string.booking_consecutive_days))));
    }

    @Test
    public void aRequestWithAnEmptyRequiredFieldIsRefusedAndNoDayOutsideTheSemesterIsOffered() throws Exception {
        BookingNewRequestFragment form = newRequest();
        // With nothing filled in, the purpose check fails first. Once a room, its periods and a
        // purpose are set, the next refusal is for the missing remarks.
        user.tapAction(R.id.actionButton);
        assertEquals(text(R.string.booking_error_no_purpose), message(dialog()));
        ok();
        // Rooms ask for remarks.
        musicRoomForPeriodsOneToTwo(form);
        user.tapAction(R.id.actionButton);
        assertEquals(text(R.string.booking_error_no_remarks), message(dialog()));
        ok();
        assertTrue(user.start.shown() instanceof BookingNewRequestFragment);

        // The date picker offers the days from today to the end of the semester the server gives.
        tapRow(form.listView, text(R.string.booking_calendar_date));
        DatePicker picker = ((DatePickerDialog) dialog()).getDatePicker();
        // The picker's minimum is today and its maximum is the semester end date at local
        // midnight, as LocalDate.toDate gives it, in milliseconds.
        assertEquals(LocalDate.now(), new LocalDate(picker.getMinDate()));
        assertEquals(LocalDate.parse(form.semesters.endDate).toDate().getTime(), picker.getMaxDate());
    }
}
