package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * A school day of the active semester: its date ("yyyy-MM-dd") and the timetable day it follows;
 * the server sends the IDs as text.
 */
@Table(name = "SemesterCalendars")
public class SemesterCalendars extends Model {

    @Column(name = "calendarID") public String calendarID;
    @Column(name = "calendarDate") public String calendarDate;
    @Column(name = "timetableID") public String timetableID;
    @Column(name = "dayID") public String dayID;

    /** The school day on the date, or null on a holiday. */
    public static SemesterCalendars findCalendar(String calendarDate) {
        return new Select().from(SemesterCalendars.class).where("calendarDate = ?", calendarDate).executeSingle();
    }

    /**
     * A malformed date makes Joda throw, while a null one would give the current time.
     */
    public String calendarDateDisplay() {
        return new DateTime(calendarDate).toString(DateTimeHelper.getCourseDateFormatter());
    }

    /**
     * Local midnight of the date, in the default time zone.
     */
    public Calendar convert2JavaCalendar() {
        return new DateTime(calendarDate).toGregorianCalendar();
    }
}
