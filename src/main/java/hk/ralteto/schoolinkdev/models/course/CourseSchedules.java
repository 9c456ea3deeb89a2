/*
 * Keeps the courses' schedule slots locally and looks them up either by their own ID or by the
 * timetable, day and period they fill.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * When a course is taught: a period of a timetable day.
 */
@Table(name = "CourseSchedules")
public class CourseSchedules extends Model {

    @Column(name = "courseScheduleID") public int courseScheduleID;
    @Column(name = "courseID") public int courseID;
    @Column(name = "timetableID") public int timetableID;
    @Column(name = "dayID") public int dayID;
    @Column(name = "periodID") public int periodID;

    public static CourseSchedules findSchedule(int courseScheduleID) {
        return new Select().from(CourseSchedules.class).where("courseScheduleID = ?", courseScheduleID).executeSingle();
    }

    public static CourseSchedules findSchedule(Timetables timetable, TimetablePeriods period, int dayID) {
        // The slot is matched on all three keys; executeSingle yields null when no course fills
        // it.
        return new Select().from(CourseSchedules.class).where("timetableID = ? AND dayID = ? AND periodID = ?",
                timetable.timetableID, dayID, period.periodID).executeSingle();
    }

    public TimetablePeriods getCoursePeriod() {
        // Resolves the stored periodID to its TimetablePeriods row, or to null when that period
        // isn't stored.
        return new Select().from(TimetablePeriods.class).where("periodID = ?", periodID).executeSingle();
    }
}
