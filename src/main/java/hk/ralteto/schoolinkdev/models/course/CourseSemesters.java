package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The active course semester (/api/courseGetActiveSemester); only the latest one is kept.
 */
@Table(name = "CourseSemesters")
public class CourseSemesters extends Model {

    @Column(name = "courseSemesterID", unique = true) public int courseSemesterID;

    public static void handleJson(JsonObject data) {
        JsonArray semesters = new JsonArray();
        semesters.add(data);
        DatabaseManager.replaceModels(CourseSemesters.class, CourseSemesters::new, semesters);
    }
}
