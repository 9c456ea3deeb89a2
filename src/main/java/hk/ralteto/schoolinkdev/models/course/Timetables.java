package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.DatabaseManager;

/**
 * A timetable of the active semester; its days and their periods are kept in TimetableDays and
 * TimetablePeriods.
 */
@Table(name = "Timetables")
public class Timetables extends Model {

    @Column(name = "timetableID") public int timetableID;
    @Column(name = "timetableName") public String timetableName;

    /** The timetable that the school day on the date follows, or null on a holiday. */
    public static Timetables findTimetables(String calendarDate) {
        SemesterCalendars calendar = SemesterCalendars.findCalendar(calendarDate);
        return calendar == null ? null : new Select().from(Timetables.class).where("timetableID = ?", calendar.timetableID).executeSingle();
    }

    /** Stores the timetables with each day and period, which get the IDs of what holds them. */
    public static void handleJson(JsonArray timetables) {
        // Days and periods are flattened into arrays of their own, each stamped with the IDs of
        // what holds it, because their tables are flat.
        JsonArray days = new JsonArray();
        JsonArray periods = new JsonArray();
        for (JsonElement timetable : timetables) {
            for (JsonElement element : timetable.getAsJsonObject().getAsJsonArray("days")) {
                // deepCopy keeps the added IDs out of the input; the periods are then read from
                // this copy.
                JsonObject day = element.getAsJsonObject().deepCopy();
                day.add("timetableID", timetable.getAsJsonObject().get("timetableID"));
                days.add(day);
                for (JsonElement period : day.getAsJsonArray("periods")) {
                    JsonObject copy = period.getAsJsonObject().deepCopy();
                    // Taken from the day copy, which already carries timetableID.
                    copy.add("timetableID", day.get("timetableID"));
                    copy.add("dayID", day.get("dayID"));
                    periods.add(copy);
                }
            }
        }
        // Periods must be inserted in list order, because findPeriods sorts them by row id.
        DatabaseManager.replaceModels(Timetables.class, Timetables::new, timetables);
        DatabaseManager.replaceModels(TimetableDays.class, TimetableDays::new, days);
        DatabaseManager.replaceModels(TimetablePeriods.class, TimetablePeriods::new, periods);
    }
}
