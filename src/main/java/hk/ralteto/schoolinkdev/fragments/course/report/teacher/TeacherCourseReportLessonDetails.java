/*
 * Shows the attendance of one lesson from a teacher's course report. onCreateView takes the report
 * and a lesson position from the fragment arguments, picks that lesson, and wraps its map and
 * calendar ids in a CourseScheduleMap and a SemesterCalendars. onActivityCreated then fills the
 * header and passes those two objects to AppManager.getCourseAttendances. It parses the returned
 * JSON array into CourseAttendances records and hands them to an AttendanceGridAdapter on the UI
 * thread. Android calls onCreateView before onActivityCreated, so the views and lesson fields are
 * already set when the header is filled.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacherData;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;

import java.util.ArrayList;

public class TeacherCourseReportLessonDetails extends BaseFragment {
    public GridView attendanceGrid;
    public CourseAttendanceReportTeacher report;
    public CourseAttendanceReportTeacherData lesson;
    public CourseScheduleMap scheduleMap;
    public SemesterCalendars semesterCalendars;
    public TextView unitText;
    public TextView dateText;

    public ArrayList<CourseAttendances> attendances;
    public AttendanceGridAdapter gridAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Group name and unit name are shown on two lines in one TextView.
        unitText.setText(report.courseGroupName + "\n" + report.courseUnitName);
        // The percentage uses two decimals in the default locale, so a lessonPercentage of 87.5
        // shows as the date followed by " 87.50%".
        dateText.setText(lesson.date + " " + String.format("%.2f", lesson.lessonPercentage) + "%");

        AppManager.getCourseAttendances(scheduleMap, semesterCalendars, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement json) {
                if (json != null) {
                    int count;

                    JsonArray array = json.getAsJsonArray();
                    count = array.size();
                    // An empty array leaves attendances unassigned and no adapter is set, so the
                    // grid stays empty.
                    if (count > 0) {
                        attendances = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            // Each array element is deserialised on its own, so the list keeps the
                            // server's order.
                            CourseAttendances attendance =
                                    new Gson().fromJson(array.get(i), CourseAttendances.class);

                            attendances.add(attendance);
                        }

                        // Creating the adapter and attaching it to the grid are posted to the UI
                        // thread, because the grid must only be changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gridAdapter = new AttendanceGridAdapter(
                                        getActivity(),
                                        LayoutInflater.from(getActivity()),
                                        attendances
                                );
                                attendanceGrid.setAdapter(gridAdapter);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_teacher_report_lesson_details, null);
        unitText = (TextView) v.findViewById(R.id.unit);
        dateText = (TextView) v.findViewById(R.id.date);
        TextView percentageText = (TextView) v.findViewById(R.id.percentage);

        // retrieve argument from arguments field
        Bundle bundle = getArguments();
        // The bundle is expected to carry the report under "cart" and the row index under
        // "position", as the lesson overview's onItemClick puts them.
        report = (CourseAttendanceReportTeacher) bundle.getSerializable("cart");
        int position = bundle.getInt("position");

        // The position indexes report.lessons directly, so it must lie within that list's bounds
        // or get throws.
        lesson = report.lessons.get(position);

        scheduleMap = new CourseScheduleMap();
        // mapID is held as a string and parsed here; a value that is not a decimal integer throws
        // NumberFormatException.
        scheduleMap.mapID = Integer.parseInt(lesson.mapID);

        semesterCalendars = new SemesterCalendars();
        // Only the ids are filled in; they are what identifies the lesson in the attendance
        // request made later in onActivityCreated.
        semesterCalendars.calendarID = lesson.calendarID;

        attendanceGrid = (GridView) v.findViewById(R.id.attendanceGrid);

        return v;
    }
}
