/*
 * Stores the courses list and splits each course's nested schedules out into their own table.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The school's courses (/api/getAllCourses), with their schedules kept in CourseSchedules.
 */
@Table(name = "Courses")
public class Courses extends Model {

    @Column(name = "courseID", unique = true) public int courseID;
    @Column(name = "courseName") public String courseName;
    @Column(name = "courseUnitCode") public String courseUnitCode;
    @Column(name = "courseUnitName") public String courseUnitName;

    public static void handleJson(JsonArray data) {
        JsonArray schedules = new JsonArray();
        for (JsonElement course : data) {
            // Each course object must carry a courseSchedules array; the arrays of all courses are
            // flattened into one list for CourseSchedules.
            for (JsonElement element : course.getAsJsonObject().getAsJsonArray("courseSchedules")) {
                // The schedule is copied so that tagging it with courseID leaves the input array
                // unchanged. For example, course 5 with two schedules adds two objects, each with
                // courseID 5.
                JsonObject schedule = element.getAsJsonObject().deepCopy();
                schedule.add("courseID", course.getAsJsonObject().get("courseID"));
                schedules.add(schedule);
            }
        }
        // Courses are stored from the original data, then the flattened schedules.
        DatabaseManager.replaceModels(Courses.class, Courses::new, data);
        DatabaseManager.replaceModels(CourseSchedules.class, CourseSchedules::new, schedules);
    }
}
