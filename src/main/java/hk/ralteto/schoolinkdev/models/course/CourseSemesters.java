/*
 * Saves the active semester sent by the server together with its calendar days and timetables, and
 * reads it back.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * The active course semester (/api/courseGetActiveSemester); only the latest one is kept, with its
 * calendar days and timetables.
 */
@Table(name = "CourseSemesters")
public class CourseSemesters extends Model {

    @Column(name = "courseSemesterID", unique = true) public int courseSemesterID;
    @Column(name = "semesterName") public String semesterName;
    @Column(name = "startDate") public String startDate;
    @Column(name = "endDate") public String endDate;

    public static void handleJson(JsonObject data) {
        JsonArray semesters = new JsonArray();
        // The single semester object is wrapped in an array so it goes through the same
        // replaceModels path as the lists.
        semesters.add(data);
        DatabaseManager.replaceModels(CourseSemesters.class, CourseSemesters::new, semesters);
        // The calendars and timetables arrays are read from the same object and stored after the
        // semester, in this order.
        DatabaseManager.replaceModels(SemesterCalendars.class, SemesterCalendars::new, data.getAsJsonArray("calendars"));
        Timetables.handleJson(data.getAsJsonArray("timetables"));
    }

    public static CourseSemesters getActiveSemester() {
        // There is no filter: the first stored row is returned, or null before any semester was
        // saved.
        return new Select().from(CourseSemesters.class).executeSingle();
    }
}
