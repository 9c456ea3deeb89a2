package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The school's courses (/api/getAllCourses).
 */
@Table(name = "Courses")
public class Courses extends Model {

    @Column(name = "courseID", unique = true) public int courseID;

    public static void handleJson(JsonArray data) {
        DatabaseManager.replaceModels(Courses.class, Courses::new, data);
    }
}
