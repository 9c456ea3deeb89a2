package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * A student's attendance in one course group (/api/getAttendanceReport): lessons on time out of
 * the lessons held, the rates in percent and each lesson's mark.
 */
public class CourseAttendanceReport implements Serializable {
    public String courseUnitCode;
    public String courseUnitName;
    /**
     * punctualCount counts against currentLessonCount; the two percentages run from 0 to 100, not
     * from 0 to 1.
     */
    public int punctualCount;
    public int currentLessonCount;
    public double currentPercentage;
    public double totalPercentage;
    public List<CourseAttendanceReportData> courseAttendances;
}
