package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;
import java.util.List;

/**
 * A teacher's course group (/api/getAttendanceReportTeacher): its attendance rates in percent and
 * the lessons held.
 */
public class CourseAttendanceReportTeacher implements Serializable {
    public String courseGroupName;
    public String courseUnitName;
    /**
     * Percent values, as in the student's report; each lesson also carries its own rate.
     */
    public double currentPercentage;
    public double totalPercentage;
    public List<CourseAttendanceReportTeacherData> lessons;
}
