/*
 * Loads the students of one lesson and fills the course attendance grid inherited from
 * CourseAttendanceFragment. The JSON "item" argument supplies the schedule map and the calendar
 * ID. Those two values form the request to AppManager.getCourseAttendances. The reply is parsed on
 * the callback thread. The attendances field, the total, the grid adapter and the statistics are
 * all set on the main thread.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.fragments.course.CourseAttendanceFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

/**
 * Marks the attendance of one lesson of AttendanceTimetableFragment, whose "item" argument (JSON)
 * names the lesson (mapID) and the school day (calendarID). The grid, the mark-all buttons and
 * saving are the course attendance screen's.
 */
public class AttendanceMarkingFragment extends CourseAttendanceFragment {

    /**
     * Runs the parent set-up first, then fills scheduleMap and calendars, which the request needs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without "calendarDate" and "courseScheduleMap" arguments, the course screen only sets up
        // its menu here.
        super.onActivityCreated(savedInstanceState);

        // The same JSON object feeds both the schedule map and the calendar ID.
        JsonObject item = JsonParser.parseString(getArguments().getString("item")).getAsJsonObject();
        scheduleMap = APIHttpClient.parseObject(item, CourseScheduleMap.class);
        // Only calendarID is filled; the request is given no other calendar field from here.
        calendars = new SemesterCalendars();
        calendars.calendarID = item.get("calendarID").getAsString();

        // Each callback below hides the progress indicator, so it does not stay on after a reply
        // or an error.
        showProgress();
        AppManager.getCourseAttendances(scheduleMap, calendars, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement json) {
                hideProgress();
                // A null reply loads nothing, and the grid keeps whatever it had.
                if (json == null) {
                    return;
                }
                JsonArray array = json.getAsJsonArray();
                final ArrayList<CourseAttendances> loaded = new ArrayList<>();
                for (int i = 0; i < array.size(); i++) {
                    // Each array element becomes one CourseAttendances, in the order the server
                    // sent them.
                    loaded.add(new Gson().fromJson(array.get(i), CourseAttendances.class));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the main thread together with the adapter, so the field and the
                        // grid hold the same list.
                        attendances = loaded;
                        // Example: 25 entries give the "total" string, ": 25 ", then the
                        // "students" string.
                        totalView.setText(getString(R.string.attendance_total) + ": " + loaded.size() + " " + getString(R.string.attendance_students));
                        gridAdapter = new AttendanceGridAdapter(getActivity(), LayoutInflater.from(getActivity()), loaded);
                        gridView.setAdapter(gridAdapter);
                        // Called after the adapter is set, so the statistics are counted from the
                        // loaded list.
                        updateStatistics();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // On error, only the progress indicator changes.
                hideProgress();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.attendance_menu_teaching_classes);
    }
}
