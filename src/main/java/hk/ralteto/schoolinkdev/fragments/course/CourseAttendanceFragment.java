/*
 * Shows one class session's attendance as a grid and saves it to the server. The user can change
 * one student's flag by tapping it, or set every enabled entry at once with a bulk button. The
 * arguments give the calendar date and the schedule map. onActivityCreated asks AppManager for the
 * records, AttendancesLoadedCallback parses them into the shared attendances list, and
 * AttendanceGridRefresh then builds the adapter on the UI thread. Taps and bulk buttons edit that
 * same list in place, then refresh the grid and the counts. Saving sends the list and, on success,
 * reloads it through the same load path.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;

import java.util.ArrayList;

public class CourseAttendanceFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * These view references are set in onCreateView. The title line written in onActivityCreated
     * needs them to be set already.
     */
    public TextView titleView;
    public TextView statView;
    public TextView totalView;
    public GridView gridView;
    public AttendanceGridAdapter gridAdapter;

    /**
     * Session keys taken from the arguments. They are reused for the first load, for the save and
     * for the reload after a save.
     */
    public CourseScheduleMap scheduleMap;
    public CourseSchedules schedules;
    public SemesterCalendars calendars;

    /**
     * List of CourseAttendances, null until the first non-empty load. Each load replaces it with a
     * new list rather than clearing it.
     */
    public ArrayList attendances;

    /**
     * Sets every entry that is not disabled to the given flag, so disabled entries keep theirs.
     * Does nothing before the list is loaded.
     */
    public final void setAllAttendance(int aFlag) {
        if (attendances == null)
            return;
        for (int i = 0; i < attendances.size(); i++) {
            CourseAttendances att = (CourseAttendances)attendances.get(i);
            if (att.isDisabled() == false)
                att.attendanceFlag = aFlag;
        }
        gridAdapter.notifyDataSetChanged();
        updateStatistics();
    }

    /**
     * Counts each entry in at most one bucket, checked in the order normal, late, absent, early
     * leave. An entry that matches none is not counted. Needs a loaded list, because attendances
     * is read without a null check.
     */
    public final void updateStatistics() {
        int normal = 0;
        int late = 0;
        int absent = 0;
        int early = 0;
        for (int i = 0; i < attendances.size(); i++) {
            CourseAttendances att = (CourseAttendances)attendances.get(i);
            if (att.isNormal())
                normal++;
            else if (att.isLate())
                late++;
            else if (att.isAbsent())
                absent++;
            else if (att.isEarlyLeave())
                early++;
        }

        // Four label and count pairs, in the same order as the bulk buttons: normal, late, absent,
        // early leave.
        statView.setText(String.format("%s: %d %s: %d %s: %d %s: %d", "優異",normal,"良好",late,"一般",absent, "缺席", early));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Both arguments must resolve. If either lookup gives null, nothing is shown or loaded and
        // the list stays null.
        calendars = SemesterCalendars.findCalendar(getArguments().getString("calendarDate"));
        scheduleMap = (CourseScheduleMap)getArguments().getSerializable("courseScheduleMap");
        if (scheduleMap != null && calendars != null) {
            schedules = CourseSchedules.findSchedule(scheduleMap.courseScheduleID);
            setTitle(scheduleMap.getCourseGroup().courseGroupName);
            // Title line: the date display, the period name and the room name, joined by dashes.
            titleView.setText(calendars.calendarDateDisplay()+" - "+schedules.getCoursePeriod().periodName+" - "+scheduleMap.getCourseRooms().roomName);

            showProgress();
            // The reply fills attendances and builds the adapter. Until then attendances is null,
            // and the bulk buttons and save do nothing.
            AppManager.getCourseAttendances(scheduleMap, calendars, new AttendancesLoadedCallback(this));
        }
    }

    @Override
    public void onClick(View v) {
        // Each bulk button asks for confirmation first. The matching Mark runnable is handed to
        // the dialog, and that runnable calls setAllAttendance.
        if (v.getId() == R.id.normalButton)
            UIHelpers.showConfirmDialog(getActivity(), "Mark all as 優異?", "It will mark all as 優異.", new MarkAllNormal(this));
        else if (v.getId() == R.id.lateButton) {
            UIHelpers.showConfirmDialog(getActivity(), "Mark all as 良好?", "It will mark all as 良好.", new MarkAllLate(this));
        }
        else if (v.getId() == R.id.absentButton) {
            UIHelpers.showConfirmDialog(getActivity(), "Mark all as 一般?", "It will mark all as 一般.", new MarkAllAbsent(this));
        }
        else if (v.getId() == R.id.earlyLeaveButton) {
            UIHelpers.showConfirmDialog(getActivity(), "Mark all as 缺席?", "It will mark all as 缺席.", new MarkAllEarlyLeave(this));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.attendance_grid, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_attendance, container, false);

        titleView = (TextView)v.findViewById(R.id.attendanceTitle);
        statView = (TextView)v.findViewById(R.id.attendanceStat);
        totalView = (TextView)v.findViewById(R.id.totalCount);

        gridView = (GridView)v.findViewById(R.id.attendanceGrid);
        // Grid taps go to onItemClick and the four bulk buttons go to onClick, so these IDs must
        // match the ones checked there.
        gridView.setOnItemClickListener(this);

        LinearLayout button = (LinearLayout)v.findViewById(R.id.normalButton);
        button.setOnClickListener(this);

        button = (LinearLayout)v.findViewById(R.id.lateButton);
        button.setOnClickListener(this);

        button = (LinearLayout)v.findViewById(R.id.absentButton);
        button.setOnClickListener(this);

        button = (LinearLayout)v.findViewById(R.id.earlyLeaveButton);
        button.setOnClickListener(this);

        return v;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {

        // Sets the tapped entry's flag from its current state: normal becomes 1, late becomes 2,
        // absent becomes 3, and any other state becomes 0.
        CourseAttendances att = (CourseAttendances)attendances.get(position);
        if (att.isDisabled() == false) {
            if (att.isNormal())
                att.attendanceFlag = 1;
            else if (att.isLate())
                att.attendanceFlag = 2;
            else if (att.isAbsent())
                att.attendanceFlag = 3;
            else
                att.attendanceFlag = 0;
        }

        // Runs even for a disabled entry, so the grid and the counts refresh on every tap.
        gridAdapter.notifyDataSetChanged();
        updateStatistics();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.save_attendance) {
            // Consumes the menu item even when nothing is loaded, so the base class never receives
            // it.
            if (attendances == null)
                return true;
            showProgress();
            // Sends the full list; on success the callback reloads it from the server, on failure
            // the local edits stay for another try.
            AppManager.saveCourseAttendances(scheduleMap, calendars, attendances, new AttendancesSavedCallback(this));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Save result handler: shows a message, then reloads the attendance list once it is saved.
     */
    static class AttendancesSavedCallback
        implements AppManager.CompletionCallback
    {

        public AttendancesSavedCallback(CourseAttendanceFragment courseattendancefragment)
        {
            super();
            fragment = courseattendancefragment;
        }

        /**
         * The local list is left as it is, so the same edits can be saved again.
         */
        @Override
        public final void onFailure()
        {
            fragment.hideProgress();
            UIHelpers.showMessageDialog(fragment.getActivity(), "Failed to Save", "The records cannot be saved, please try again.", null);
        }

        @Override
        public final void onSuccess()
        {
            // Progress is hidden while the message shows, then shown again at once for the reload,
            // whose callback hides it.
            fragment.hideProgress();
            UIHelpers.showMessageDialog(fragment.getActivity(), "Saved", "The records are saved.", null);
            fragment.showProgress();
            AppManager.getCourseAttendances(fragment.scheduleMap, fragment.calendars, new AttendancesLoadedCallback(fragment));
        }

        /**
         * Fragment whose progress, dialogs and session keys both callbacks use.
         */
        public final CourseAttendanceFragment fragment;
    }

    /**
     * Load result handler, used by the first load and by the reload after a save.
     */
    static class AttendancesLoadedCallback
        implements AppManager.GetJsonCallback
    {

        @Override
        public final void onError(Exception exception)
        {
            // On error only the progress indicator is removed. The previous list and grid stay.
            fragment.hideProgress();
        }

        @Override
        public final void onSuccess(JsonElement jsonelement)
        {
            CourseAttendanceFragment courseattendancefragment = fragment;
            // A null reply or an empty array leaves the current list and grid as they were, so a
            // reload that returns nothing keeps the old records on screen. A reply that is not an
            // array makes getAsJsonArray throw.
            if(jsonelement != null)
            {
                JsonArray jsonarray = jsonelement.getAsJsonArray();
                if(jsonarray.size() > 0)
                {
                    // A fresh list is built, so reloaded records replace the old ones. The old
                    // adapter still points at the old list until AttendanceGridRefresh swaps it.
                    courseattendancefragment.attendances = new ArrayList();
                    for(int i = 0; i < jsonarray.size(); i++)
                    {
                        // Gson maps each element to CourseAttendances by field name.
                        CourseAttendances courseattendances = new Gson().fromJson(jsonarray.get(i), CourseAttendances.class);
                        courseattendancefragment.attendances.add(courseattendances);
                    }

                    // Views and the adapter are changed only inside this posted runnable.
                    courseattendancefragment.runOnUiThread(new AttendanceGridRefresh(this));
                }
            }
            // Runs on every path through onSuccess, whether or not data came back.
            courseattendancefragment.hideProgress();
        }

        public final CourseAttendanceFragment fragment;

        public AttendancesLoadedCallback(CourseAttendanceFragment courseattendancefragment)
        {
            super();
            fragment = courseattendancefragment;
        }
    }

    /**
     * Applies a freshly loaded list to the screen.
     */
    static class AttendanceGridRefresh
        implements Runnable
    {

        @Override
        public final void run()
        {
            CourseAttendanceFragment courseattendancefragment = callback.fragment;
            // The total line reads the total label, a colon, the count and the students label. For
            // example, a list of 30 entries shows ": 30 " between the two labels.
            courseattendancefragment.totalView.setText((new StringBuilder()).append(courseattendancefragment.getString(R.string.attendance_total)).append(": ").append(courseattendancefragment.attendances.size()).append(" ").append(courseattendancefragment.getString(R.string.attendance_students)).toString());
            // A new adapter is built for each load and bound to the new list, so later
            // notifyDataSetChanged calls redraw the current records.
            courseattendancefragment.gridAdapter = new AttendanceGridAdapter(courseattendancefragment.getActivity(), LayoutInflater.from(courseattendancefragment.getActivity()), courseattendancefragment.attendances);
            courseattendancefragment.gridView.setAdapter(courseattendancefragment.gridAdapter);
            courseattendancefragment.updateStatistics();
        }

        public final AttendancesLoadedCallback callback;

        public AttendanceGridRefresh(AttendancesLoadedCallback callback)
        {
            super();
            this.callback = callback;
        }
    }

    /**
     * Bulk action runnables, one for each button. They pass flag 0 for normal, 1 for late, 2 for
     * absent and 3 for early leave to setAllAttendance.
     */
    static class MarkAllNormal
        implements Runnable
    {

        @Override
        public final void run()
        {
            fragment.setAllAttendance(0);
        }

        public final CourseAttendanceFragment fragment;

        public MarkAllNormal(CourseAttendanceFragment courseattendancefragment)
        {
            super();
            fragment = courseattendancefragment;
        }
    }

    static class MarkAllLate
        implements Runnable
    {

        @Override
        public final void run()
        {
            fragment.setAllAttendance(1);
        }

        public final CourseAttendanceFragment fragment;

        public MarkAllLate(CourseAttendanceFragment courseattendancefragment)
        {
            super();
            fragment = courseattendancefragment;
        }
    }

    static class MarkAllAbsent
        implements Runnable
    {

        @Override
        public final void run()
        {
            fragment.setAllAttendance(2);
        }

        public final CourseAttendanceFragment fragment;

        public MarkAllAbsent(CourseAttendanceFragment courseattendancefragment)
        {
            super();
            fragment = courseattendancefragment;
        }
    }

    static class MarkAllEarlyLeave
        implements Runnable
    {

        @Override
        public final void run()
        {
            fragment.setAllAttendance(3);
        }

        public final CourseAttendanceFragment fragment;

        public MarkAllEarlyLeave(CourseAttendanceFragment courseattendancefragment)
        {
            super();
            fragment = courseattendancefragment;
        }
    }
}
