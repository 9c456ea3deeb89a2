package hk.ralteto.schoolinkdev.models.course;

/**
 * A day of the semester calendar; the server sends its ID as text.
 */
public class SemesterCalendars {
    public String calendarID;
}
