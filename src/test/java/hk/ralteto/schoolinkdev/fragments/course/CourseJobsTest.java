/*
 * Signs in through Screens and opens Courses from the side menu at index 9, then follows each
 * course screen as a teacher, parent, student or mentor, checking the rows, the drawables of the
 * marks and the server's stored tables. Tests whose screens open on today fix Joda's clock to the
 * first school day; the @After method returns the clock to system time and restores the work
 * manager. Failures are caused by putting a client with an interceptor on the APIHttpClient
 * singleton, and the working client is put back in a finally block. The helpers read pie slices
 * and row images, and find pager pages by their calendar date or position argument.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import static hk.ralteto.schoolinkdev.AppStart.waitFor;
import static hk.ralteto.schoolinkdev.Screens.ok;
import static hk.ralteto.schoolinkdev.Screens.rows;
import static hk.ralteto.schoolinkdev.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.AppStart;
import hk.ralteto.schoolinkdev.Screens;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupStudentSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportListItemFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseUnitDetailPagerFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportLessonDetails;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportLessonOverViewFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCourseTimetableFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.parent.ParentSelectStudentListFragment;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.PieChartItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.schoolink.skhycmcj.R;

/** The course jobs from the side menu's Courses, against the stand-in school server. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    /**
     * A new Screens is created for each test, and through start it holds the app and its activity
     * controller.
     */
    private final Screens screens = new Screens();

    @After
    public void restore() {
        // Joda's DateTimeUtils clock is static, so a fixed time would otherwise leak into every
        // later test in the same JVM.
        DateTimeUtils.setCurrentMillisSystem();
        AppStart.restoreWorkManager();
    }

    /** The seed's first school day is "today" for the screens that open on today. */
    private static void todayIsTheFirstSchoolDay() {
        // Fixes the clock at 10:00 on the seed's first school day.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 9, 2, 10, 0).getMillis());
    }

    @Test
    public void aTeacherTakesALessonsAttendanceFromTodaysTimetable() throws Exception {
        screens.signIn("teacher");
        screens.sideMenu(9);
        CourseMainFragment courses = screens.shown(CourseMainFragment.class);
        // The clock is fixed just before the tap that opens the pager, which picks its page for
        // today.
        todayIsTheFirstSchoolDay();
        tap(courses.listView, 0);

        CoursePagerFragment pager = screens.shown(CoursePagerFragment.class);
        // The page for today is item 0.
        assertEquals(0, pager.viewPager.getCurrentItem());
        CourseTimetableFragment today = (CourseTimetableFragment) page(pager, "2024-09-02");
        waitFor(() -> today.getListAdapter().getCount() == 3);
        assertEquals(List.of("Period 1\n08:30 - 09:10|3A Maths\nRoom 301", "Recess\n09:10 - 09:30", "Period 2\n09:30 - 10:10|3A English\nRoom 302"), rows(today.getListView()));
        tap(today.getListView(), 0);

        CourseAttendanceFragment lesson = screens.shown(CourseAttendanceFragment.class);
        waitFor(() -> lesson.gridView.getAdapter() != null);
        assertEquals("Total: 2 students", lesson.totalView.getText().toString());
        assertEquals("優異: 0 良好: 1 一般: 1 缺席: 0", lesson.statView.getText().toString());
        // The button sets every student to the first mark once the confirming dialog is accepted,
        // which turns one of each into two of the first.
        lesson.getView().findViewById(R.id.normalButton).performClick();
        ok();
        assertEquals("優異: 2 良好: 0 一般: 0 缺席: 0", lesson.statView.getText().toString());
        // Each tap steps the first student's mark on: 良好, 一般, 缺席.
        for (int i = 0; i < 3; i++) {
            tap(lesson.gridView, 0);
        }
        assertEquals("優異: 1 良好: 0 一般: 0 缺席: 1", lesson.statView.getText().toString());
        // A save that fails keeps the new marks for another try.
        OkHttpClient client = APIHttpClient.getInstance().client;
        // Only the save call fails; every other request still reaches the server through
        // chain.proceed.
        APIHttpClient.getInstance().client = client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/saveCourseAttendances")) {
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        }).build();
        try {
            shadowOf(screens.start.controller.get()).clickMenuItem(R.id.save_attendance);
            // The error dialog appears only after the failed save, and the wait below lets the
            // progress bar hide before the retry.
            waitFor(() -> "The records cannot be saved, please try again.".equals(Screens.dialogMessage()));
            ok();
            waitFor(() -> progress().getVisibility() == View.GONE);
        } finally {
            // The working client is restored even if a wait above times out.
            APIHttpClient.getInstance().client = client;
        }
        // The failed save left the marks on screen as they were before it.
        assertEquals("優異: 1 良好: 0 一般: 0 缺席: 1", lesson.statView.getText().toString());
        shadowOf(screens.start.controller.get()).clickMenuItem(R.id.save_attendance);
        waitFor(() -> "The records are saved.".equals(Screens.dialogMessage()));
        // The school holds the lesson's new marks (they were 1 and 2).
        Map<Integer, Integer> saved = new HashMap<>();
        // Reads the server's courseAttendances table directly and keeps the rows for map 41 and
        // calendar 1, keyed by student.
        for (JsonElement row : screens.start.app.server.table("courseAttendances")) {
            JsonObject a = row.getAsJsonObject();
            if (a.get("mapID").getAsInt() == 41 && a.get("calendarID").getAsInt() == 1) {
                saved.put(a.get("userID").getAsInt(), a.get("attendanceFlag").getAsInt());
            }
        }
        // Student 103 was tapped three times and ends on the last mark; 104 keeps the first.
        assertEquals(Map.of(103, 3, 104, 0), saved);
    }

    @Test
    public void aParentChoosesAChildAndSeesItsDayWithAttendanceAndCheckInTimes() throws Exception {
        screens.signIn("parent");
        screens.sideMenu(9);
        tap(screens.shown(ParentSelectStudentListFragment.class).listView, 0);
        CourseMainFragment courses = screens.shown(CourseMainFragment.class);
        // Tapping the first child opens courses for user 103, not for the parent.
        assertEquals(103, courses.user.userID);
        todayIsTheFirstSchoolDay();
        tap(courses.listView, 0);

        SPCoursePagerFragment pager = screens.shown(SPCoursePagerFragment.class);
        assertEquals(0, pager.pager.getCurrentItem());
        // Every day of the semester has its page, its last day included.
        assertEquals(12, pager.pager.getAdapter().getCount());
        assertEquals("13/09 Fri Holiday", pager.pager.getAdapter().getPageTitle(11));
        SPCourseTimetableFragment today = (SPCourseTimetableFragment) page(pager, "2024-09-02");
        // Waits for both the check-in time and the lesson rooms, which can arrive separately.
        waitFor(() -> today.timeToSchoolView.getText().toString().equals("07:55") && rows(today.listView).get(0).contains("Room 301"));
        assertEquals("15:30", today.timeToLeaveView.getText().toString());
        assertEquals(List.of("Period 1\n08:30 - 09:10|MA3 - P3 Mathematics|Room 301", "Recess\n09:10 - 09:30", "Period 2\n09:30 - 10:10|EN3 - P3 English|Room 302"),
                rows(today.listView));
        // Late in the first lesson; the second has no record.
        assertEquals(List.of(R.drawable.tick_blue, 0, R.drawable.no_record), marks(today.listView, R.id.attendance_mark));
    }

    @Test
    public void aStudentsReportChartsEachGroupAndListsTheLessonsOfOne() throws Exception {
        screens.signIn("student");
        screens.sideMenu(9);
        tap(screens.shown(CourseMainFragment.class).listView, 1);

        CourseReportMainFragment report = screens.shown(CourseReportMainFragment.class);
        // One chart for each group, two in all.
        waitFor(() -> report.gridView.getAdapter().getCount() == 2);
        // Maths: on time, late and absent once each, 2 of 3 attended: the centre rounds the rate,
        // the slices are the lessons on time and the others.
        PieChartItem maths = (PieChartItem) report.chartItems.get(0), english = (PieChartItem) report.chartItems.get(1);
        assertEquals("67%", maths.centerText.toString());
        // One lesson on time, and the late and absent lessons make the other slice, 2.
        assertEquals(List.of(1f, 2f), slices(maths));
        // English has no lesson marked yet: no rate, and one slice for the chart to show.
        assertEquals("0%", english.centerText.toString());
        assertEquals(List.of(0f, 1f), slices(english));
        tap(report.gridView, 0);

        CourseUnitDetailPagerFragment units = screens.shown(CourseUnitDetailPagerFragment.class);
        // A null date makes find choose the page whose position argument is 0.
        CourseReportListItemFragment unit = (CourseReportListItemFragment) page(units, null);
        assertEquals("MA3\nP3 Mathematics", unit.titleView.getText().toString());
        assertEquals(List.of("1", "3", "66.67%", "66.67%"), List.of(unit.attendedHoursView.getText().toString(), unit.totalHoursView.getText().toString(),
                unit.averagePercentageView.getText().toString(), unit.totalPercentageView.getText().toString()));
        // The lessons are listed in this order, not sorted by date.
        assertEquals(List.of("2024-09-02|Period 1|0", "2024-09-04|Period 1|1", "2024-09-03|Period 1|0"), rows(unit.listView));
        assertEquals(List.of(R.drawable.tick_blue, R.drawable.tick_green, R.drawable.tick_yellow), marks(unit.listView, R.id.mark));
    }

    @Test
    public void aReportThatFailsToLoadShowsANetworkError() throws Exception {
        screens.signIn("student");
        screens.sideMenu(9);
        CourseMainFragment courses = screens.shown(CourseMainFragment.class);
        waitFor(() -> courses.listView.getAdapter() != null);
        OkHttpClient client = APIHttpClient.getInstance().client;
        // Every call fails from here, including the report's first load.
        APIHttpClient.getInstance().client = client.newBuilder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
        try {
            tap(courses.listView, 1);
            waitFor(() -> "Please check your network connection and try again.".equals(Screens.dialogMessage()));
        } finally {
            APIHttpClient.getInstance().client = client;
        }
        // The progress bar is hidden again after the error.
        assertEquals(View.GONE, progress().getVisibility());
    }

    @Test
    public void aMentorOpensTheCoursesOfAStudentOfTheGroup() throws Exception {
        screens.signIn("teacher");
        screens.sideMenu(9);
        CourseMainFragment courses = screens.shown(CourseMainFragment.class);
        waitFor(() -> courses.listView.getAdapter() != null);
        // The teacher sees four entries; a mentored student, below, sees only the first two.
        assertEquals(List.of("Timetable", "Attendance Report", "Mentor Groups", "Activity Attendance"), rows(courses.listView));
        tap(courses.listView, 2);

        MentorGroupSelectionFragment groups = screens.shown(MentorGroupSelectionFragment.class);
        tap(groups.listView, 0);
        MentorGroupStudentSelectionFragment students = screens.shown(MentorGroupStudentSelectionFragment.class);
        assertEquals(List.of("student", "student2"), rows(students.listView));
        tap(students.listView, 1);

        CourseMainFragment student = screens.shown(CourseMainFragment.class);
        waitFor(() -> student.listView.getAdapter() != null);
        // The second student in the group is user 104.
        assertEquals(104, student.user.userID);
        assertEquals(List.of("Timetable", "Attendance Report"), rows(student.listView));
    }

    @Test
    public void aTeachersReportGoesFromTheGroupsToALessonsStudents() throws Exception {
        screens.signIn("teacher");
        screens.sideMenu(9);
        tap(screens.shown(CourseMainFragment.class).listView, 1);

        TeacherCourseReportMainFragment groups = screens.shown(TeacherCourseReportMainFragment.class);
        waitFor(() -> groups.getListAdapter() != null);
        // Maths: 2 of its 4 marks attended; English has none.
        assertEquals(List.of("3A Maths|P3 Mathematics|50.00%", "3A English|P3 English|0.00%"), rows(groups.getListView()));
        tap(groups.getListView(), 0);

        TeacherCourseReportLessonOverViewFragment lessons = screens.shown(TeacherCourseReportLessonOverViewFragment.class);
        // Each lesson is numbered and shows its own attendance rate.
        assertEquals(List.of("1|2024-09-02 Period 1|50%", "2|2024-09-04 Period 1|100%", "3|2024-09-03 Period 1|0%"), rows(lessons.listView));
        tap(lessons.listView, 0);

        TeacherCourseReportLessonDetails lesson = screens.shown(TeacherCourseReportLessonDetails.class);
        assertEquals("2024-09-02 50.00%", lesson.dateText.getText().toString());
        waitFor(() -> lesson.attendanceGrid.getAdapter() != null);
        assertEquals(List.of(R.drawable.tick_blue, R.drawable.tick_yellow), marks(lesson.attendanceGrid, R.id.attendanceMark));
    }

    private View progress() {
        // The activity's own progress bar, shared by the course screens.
        return screens.start.controller.get().findViewById(R.id.progressBar);
    }

    private static List<Float> slices(PieChartItem chart) {
        List<Float> values = new ArrayList<>();
        // Values of the chart's one data set, in entry order.
        for (PieEntry entry : chart.chartData.getDataSet().getEntries()) {
            values.add(entry.getValue());
        }
        return values;
    }

    /** The drawable of each row's image view (0 for none). */
    private static List<Integer> marks(AdapterView<?> list, int imageID) {
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row for each position, so no row view
            // is reused between positions.
            Drawable mark = ((ImageView) list.getAdapter().getView(i, null, list).findViewById(imageID)).getDrawable();
            // The shadow reports the resource ID that the drawable was created from, which the
            // assertions compare with R.drawable IDs.
            marks.add(mark == null ? 0 : shadowOf(mark).getCreatedFromResId());
        }
        return marks;
    }

    private static Fragment page(androidx.fragment.app.Fragment pager, String date) {
        // Pager pages are created asynchronously, so this waits until the page exists and has a
        // view.
        waitFor(() -> find(pager, date) != null && find(pager, date).getView() != null);
        return find(pager, date);
    }

    private static Fragment find(Fragment pager, String date) {
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            // Every child fragment must carry arguments; a date compares against calendarDate, and
            // null picks position 0.
            if (date == null ? page.getArguments().getInt("position") == 0 : date.equals(page.getArguments().getString("calendarDate"))) {
                return page;
            }
        }
        return null;
    }
}
