package hk.ralteto.schoolinkdev.models.course;

import java.io.Serializable;

/**
 * One lesson of a course schedule for a group in a room (/api/getCourseSchedules); its attendance is
 * saved by mapID.
 */
public class CourseScheduleMap implements Serializable {
    /**
     * The key the lesson's attendance is saved under. courseScheduleID leads to the
     * CourseSchedules row for the period.
     */
    public int mapID;
    public int courseScheduleID;
    /**
     * Both stay null unless they are filled from the response.
     */
    public CourseGroup courseGroup;
    public CourseRooms room;

    public CourseGroup getCourseGroup() {
        return courseGroup;
    }

    public CourseRooms getCourseRooms() {
        return room;
    }

    public static class CourseGroup implements Serializable {
        public int courseGroupID;
        public String courseGroupName;
    }

    public static class CourseRooms implements Serializable {
        public int roomID;
        public String roomName;
    }
}
