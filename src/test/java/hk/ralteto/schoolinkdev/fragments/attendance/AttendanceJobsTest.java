/*
 * Drives the attendance screens through the UI as a signed-in teacher or parent and checks what
 * they show against the server's data. Each test signs in, opens a side-menu item, taps rows and
 * buttons, and waits for the asynchronous loads before asserting. The Joda clock and the
 * WorkManager that a test changes are put back after it. The load and table helpers let the
 * check-in test swap months or children and read the rebuilt table row by row.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static hk.ralteto.schoolinkdev.Screens.ok;
import static hk.ralteto.schoolinkdev.Screens.rows;
import static hk.ralteto.schoolinkdev.Screens.tap;
import static hk.ralteto.schoolinkdev.Screens.texts;
import static hk.ralteto.schoolinkdev.Screens.webPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Screens;
import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.schoolink.skhycmcj.R;

/** The attendance jobs from the side menu's Attendance and Check-in records, against the stand-in school server. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    private final Screens screens = new Screens();

    @After
    public void restore() {
        // The first test fixes the Joda clock to the first school day, so it is set back to system
        // time here or later tests would keep that date.
        DateTimeUtils.setCurrentMillisSystem();
        AppStart.restoreWorkManager();
    }

    @Test
    public void aTeacherMarksTodaysLessonAndOpensTheClassPages() throws Exception {
        screens.signIn("teacher");
        screens.sideMenu(258);
        AttendanceMainFragment home = screens.shown(AttendanceMainFragment.class);
        assertEquals(List.of("My Lessons", "Attendance Records", "Special Days", "Group Attendance"), rows(home.listView));
        // The seed's first school day is today.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 9, 2, 10, 0).getMillis());
        tap(home.listView, 0);

        AttendanceTimetableFragment lessons = screens.shown(AttendanceTimetableFragment.class);
        // The timetable fills in after a request, so the test waits for both lessons before
        // reading the rows.
        waitFor(() -> lessons.getListAdapter() != null && lessons.getListAdapter().getCount() == 2);
        assertEquals(List.of("Period 1\n08:30 - 09:10|3A Maths", "Period 2\n09:30 - 10:10|3A English"), rows(lessons.getListView()));
        tap(lessons.getListView(), 0);

        // A tap moves a student on to the next flag: late, absent, early leave, normal.
        AttendanceMarkingFragment marking = screens.shown(AttendanceMarkingFragment.class);
        waitFor(() -> marking.gridView.getAdapter() != null);
        List<String> counts = new ArrayList<>();
        // Each pass records the stats before tapping the first student, so the list holds the
        // counts before taps one to four. The student goes from 良好 to 一般, then 缺席, then 優異, and
        // the fourth tap returns the counts to the starting 0 1 1 0.
        for (int i = 0; i < 4; i++) {
            counts.add(marking.statView.getText().toString());
            tap(marking.gridView, 0);
        }
        assertEquals(List.of("優異: 0 良好: 1 一般: 1 缺席: 0", "優異: 0 良好: 0 一般: 2 缺席: 0", "優異: 0 良好: 0 一般: 1 缺席: 1",
                "優異: 1 良好: 0 一般: 1 缺席: 0"), counts);
        assertEquals("優異: 0 良好: 1 一般: 1 缺席: 0", marking.statView.getText().toString());
        // One tap on the second student, who starts in 一般, moves them to 缺席; after saving, the
        // server's counts read 0 1 0 1.
        tap(marking.gridView, 1);
        // Keeps the adapter in use before saving; a different adapter object later means the grid
        // was rebuilt from the reply.
        Object edited = marking.gridAdapter;
        shadowOf(screens.start.controller.get()).clickMenuItem(R.id.save_attendance);
        waitFor(() -> "The records are saved.".equals(Screens.dialogMessage()));
        ok();
        // The grid is read back from the server.
        waitFor(() -> marking.gridAdapter != edited);
        assertEquals("優異: 0 良好: 1 一般: 0 缺席: 1", marking.statView.getText().toString());

        // The class pages: records, special days and group attendance.
        List<String> pages = new ArrayList<>();
        for (int item = 1; item <= 3; item++) {
            // Pops screens until the attendance home list is back, so each class page is opened
            // from the same list; waitFor runs with a condition already true before the shown
            // screen is checked again.
            while (!(screens.start.shown() instanceof AttendanceMainFragment)) {
                screens.start.controller.get().popContent();
                waitFor(() -> true);
            }
            tap(screens.shown(AttendanceMainFragment.class).listView, item);
            pages.add(webPage(screens.shown(BaseWebFragment.class)));
        }
        assertEquals(List.of("/en/attendance/studentRecordsClassesList?userID=101", "/en/attendance/specialDay?userID=101",
                "/en/attendance/userGroupAttendance?userID=101"), pages);
    }

    @Test
    public void aParentOpensTheAttendanceRecordsOfEachChild() throws Exception {
        screens.signIn("parent");
        screens.sideMenu(258);
        AttendanceMainFragment home = screens.shown(AttendanceMainFragment.class);
        assertEquals(2, home.listView.getAdapter().getCount());
        tap(home.listView, 1);
        assertEquals("/en/attendance/studentRecords?userID=102&studentUserID=104", webPage(screens.shown(StudentRecordsFragment.class)));
    }

    @Test
    public void aParentPagesTheCheckInRecordsOfEachChildByMonth() throws Exception {
        screens.signIn("parent");
        screens.sideMenu(257);
        CheckInRecordsFragment records = screens.shown(CheckInRecordsFragment.class);
        assertEquals(List.of(103, 104), records.userIDs);
        waitFor(() -> records.table.getChildCount() == 1);

        // Back month by month from this month to the seed's September 2024.
        Calendar now = Calendar.getInstance();
        // Months are counted as year*12 plus the zero-based Calendar month. For March 2025 that is
        // 24302 - 24296 = 6 clicks back to September; a result of zero or less clicks nothing.
        int months = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - (2024 * 12 + Calendar.SEPTEMBER);
        Button previous = records.getView().findViewById(R.id.prevButton);
        for (int i = 0; i < months; i++) {
            load(records, previous::performClick);
        }
        assertEquals("Sep 2024", records.monthText.getText().toString());
        assertEquals(List.of("Date|Arrival|Departure", "2024-09-02|07:55:00|15:30:00", "2024-09-03|08:05:00|15:31:00"), table(records));

        // (Robolectric's one-argument setSelection tells the listener at once and again on layout: a second load could land after the next month's.)
        load(records, () -> records.userSpinner.setSelection(1, false));
        assertEquals(List.of("Date|Arrival|Departure", "2024-09-02|07:50:00|15:29:00"), table(records));
        // From September the next button loads October 2024, which has no check-ins, so only the
        // header row is left.
        load(records, records.getView().findViewById(R.id.nextButton)::performClick);
        assertEquals("Oct 2024", records.monthText.getText().toString());
        assertEquals(List.of("Date|Arrival|Departure"), table(records));
    }

    @Test
    public void aCheckInMonthThatFailsToLoadShowsNoRowsAndANetworkError() throws Exception {
        screens.signIn("parent");
        screens.sideMenu(257);
        CheckInRecordsFragment records = screens.shown(CheckInRecordsFragment.class);
        waitFor(() -> records.table.getChildCount() == 1);
        OkHttpClient client = APIHttpClient.getInstance().client;
        // Every request through the shared client now throws IOException, so the month load fails;
        // the finally block puts the old client back even when the wait or click throws.
        APIHttpClient.getInstance().client = client.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
        try {
            load(records, records.getView().findViewById(R.id.prevButton)::performClick);
        } finally {
            APIHttpClient.getInstance().client = client;
        }
        // After the failure the table holds only the header, and the network error dialog is
        // shown.
        assertEquals(List.of("Date|Arrival|Departure"), table(records));
        assertEquals("Please check your network connection and try again.", Screens.dialogMessage());
    }

    /** Waits for the table of the month or user that the action chooses. */
    private static void load(CheckInRecordsFragment records, Runnable action) {
        // Keeps the current header row; the table counts as reloaded once child 0 is a different
        // view, which holds only when the load rebuilds the table from its header.
        View header = records.table.getChildAt(0);
        action.run();
        waitFor(() -> records.table.getChildAt(0) != header);
    }

    /**
     * Reads each table row as the text of its cells, so row 0 is the header
     * "Date|Arrival|Departure".
     */
    private static List<String> table(CheckInRecordsFragment records) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < records.table.getChildCount(); i++) {
            rows.add(texts(records.table.getChildAt(i)));
        }
        return rows;
    }
}
