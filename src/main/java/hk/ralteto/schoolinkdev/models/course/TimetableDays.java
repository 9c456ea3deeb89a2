/*
 * Maps each day of a timetable to one row of the TimetableDays table, which is looked up by the
 * pair of timetable and day IDs.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A day of a timetable cycle, such as "Day 1".
 */
@Table(name = "TimetableDays")
public class TimetableDays extends Model {

    @Column(name = "timetableID") public int timetableID;
    @Column(name = "dayID") public int dayID;
    @Column(name = "dayName") public String dayName;

    /**
     * Matches on both IDs together; executeSingle returns the first such row, or null when none
     * matches.
     */
    public static TimetableDays findTimetableDays(int timetableID, int dayID) {
        return new Select().from(TimetableDays.class).where("timetableID = ? AND dayID = ?", timetableID, dayID).executeSingle();
    }
}
