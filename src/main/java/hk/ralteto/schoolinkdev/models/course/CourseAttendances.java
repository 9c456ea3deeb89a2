package hk.ralteto.schoolinkdev.models.course;

/**
 * The attendance of one participant (userID) of a lesson, as a flag the server defines.
 */
public class CourseAttendances {
    public int userID;
    public int attendanceFlag;
}
