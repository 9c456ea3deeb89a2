package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a teacher's report: the lesson (mapID) on a school day (calendarID) and the share
 * of its students who attended, in percent.
 */
public class CourseAttendanceReportTeacherData implements Serializable {
    public String date;
    public String periodName;
    public double lessonPercentage;
    /**
     * These IDs are text here, while CourseScheduleMap holds mapID as an int.
     */
    public String mapID;
    public String calendarID;
}
