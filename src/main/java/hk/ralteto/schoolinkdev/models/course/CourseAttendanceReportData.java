package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a student's report, with its attendance flag (see CourseAttendances; null when not
 * marked).
 */
public class CourseAttendanceReportData implements Serializable {
    public String date;
    public String periodName;
    /**
     * Boxed so that an unmarked lesson stays null instead of reading as 0, which means normal.
     */
    public Integer attendanceFlag;
}
