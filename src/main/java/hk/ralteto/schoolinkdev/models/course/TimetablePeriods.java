package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A period of a timetable day; lessons are held in "normal" periods, times are "HH:mm:ss".
 */
@Table(name = "TimetablePeriods")
public class TimetablePeriods extends Model {

    @Column(name = "timetableID") public int timetableID;
    @Column(name = "dayID") public int dayID;
    @Column(name = "periodID") public int periodID;
    /**
     * Lessons use the "normal" type; periods of other types hold no course.
     */
    @Column(name = "periodType") public String periodType;
    @Column(name = "periodName") public String periodName;
    @Column(name = "startTime") public String startTime;
    @Column(name = "endTime") public String endTime;

    /** The day's periods in the server's order. */
    public static List<TimetablePeriods> findPeriods(int dayID) {
        // Row ids follow the insertion order of Timetables.handleJson, so this is the order the
        // server listed the periods in. No sort by time is applied.
        return new Select().from(TimetablePeriods.class).where("dayID = ?", dayID).orderBy("id ASC").execute();
    }
}
