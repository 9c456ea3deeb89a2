/*
 * Logs in against the test server through the fixtures and lets AppManager fetch the active
 * semester and the courses. It then walks the stored course models from a date to its calendar
 * day, timetable, timetable day, periods and course schedule. A second test asks AppManager for
 * check-in records and collects the dates returned for days at the edges of a month.
 */
package hk.ralteto.schoolinkdev.models.course;

import static hk.ralteto.schoolinkdev.Fixtures.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.Fixtures.Done;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CheckInRecords;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The course data the timetable screens read, and the month the check-in records are asked for. */
@RunWith(RobolectricTestRunner.class)
public class CourseDataTest {

    @Test
    public void eachSchoolDayGetsItsTimetablePeriodsAndCourseSchedules() throws Exception {
        login("teacher", "teacher-pass");
        // Each Done is handed to AppManager as its callback, and get() gives that call's outcome
        // as a boolean.
        Done semester = new Done(), courses = new Done();
        AppManager.getActiveSemester(semester);
        AppManager.getAllCourses(courses);
        assertTrue(semester.get() && courses.get());
        assertEquals("2024-09-02", CourseSemesters.getActiveSemester().startDate);

        // A Wednesday that follows the cycle's day 1: its periods in order, the break among them.
        SemesterCalendars day = SemesterCalendars.findCalendar("2024-09-04");
        Timetables timetable = Timetables.findTimetables(day.calendarDate);
        // The calendar day holds timetableID and dayID as strings, so they are parsed to ints for
        // the lookup.
        TimetableDays timetableDay = TimetableDays.findTimetableDays(Integer.parseInt(day.timetableID), Integer.parseInt(day.dayID));
        assertEquals("Day 1", timetableDay.dayName);
        List<TimetablePeriods> periods = TimetablePeriods.findPeriods(timetableDay.dayID);
        List<String> types = new ArrayList<>();
        for (TimetablePeriods period : periods) {
            types.add(period.periodName + " " + period.periodType);
        }
        assertEquals(List.of("Period 1 normal", "Recess break", "Period 2 normal"), types);
        // A schedule is found by timetable, period and timetable day together. The first period
        // gives schedule 31, which leads back to Period 1 when looked up by its ID.
        CourseSchedules maths = CourseSchedules.findSchedule(timetable, periods.get(0), timetableDay.dayID);
        assertEquals(31, maths.courseScheduleID);
        assertEquals("Period 1", CourseSchedules.findSchedule(31).getCoursePeriod().periodName);
        // The recess break has no course scheduled in it.
        assertNull(CourseSchedules.findSchedule(timetable, periods.get(1), timetableDay.dayID));

        // A Saturday is no school day.
        assertNull(SemesterCalendars.findCalendar("2024-09-07"));
        assertNull(Timetables.findTimetables("2024-09-07"));
    }

    @Test
    public void checkInRecordsAreAskedForTheWholeMonthOfTheDay() throws Exception {
        login("student", "student-pass");
        // Asking from 30 September returns the records of 2 and 3 September, while 31 August and 1
        // October get none, so the request covers the day's whole month and not the days around
        // it.
        assertEquals(List.of("2024-09-02", "2024-09-03"), checkInDates(2024, Calendar.SEPTEMBER, 30));
        assertEquals(List.of(), checkInDates(2024, Calendar.AUGUST, 31));
        assertEquals(List.of(), checkInDates(2024, Calendar.OCTOBER, 1));
    }

    /**
     * Calendar months are zero-based, hence the Calendar constants, and set leaves the time of day
     * as it was. The callback is turned into a CompletableFuture so the test waits up to ten
     * seconds; an onError makes get throw.
     */
    private static List<String> checkInDates(int year, int month, int day) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        CompletableFuture<JsonElement> result = new CompletableFuture<>();
        AppManager.getCheckInRecords(103, calendar, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                result.complete(data);
            }

            @Override
            public void onError(Exception e) {
                result.completeExceptionally(e);
            }
        });
        JsonArray records = result.get(10, TimeUnit.SECONDS).getAsJsonArray();
        List<String> dates = new ArrayList<>();
        for (JsonElement record : records) {
            // Each record is read with Gson into CheckInRecords only to take its check-in date.
            dates.add(new Gson().fromJson(record, CheckInRecords.class).checkInDate);
        }
        return dates;
    }
}
