package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a course schedule on a day; its attendance is saved by mapID.
 */
public class CourseScheduleMap implements Serializable {
    public int mapID;
}
