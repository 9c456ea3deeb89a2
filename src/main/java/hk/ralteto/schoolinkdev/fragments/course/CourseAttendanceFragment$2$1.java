package hk.ralteto.schoolinkdev.fragments.course;

import android.view.LayoutInflater;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;

/**
 * Runs on the UI thread once attendances has been rebuilt; it sets the total, swaps in a new
 * adapter and recounts.
 */
class CourseAttendanceFragment$2$1
    implements Runnable
{

    @Override
    public final void run()
    {
        CourseAttendanceFragment courseattendancefragment = callback.fragment;
        courseattendancefragment.totalView.setText((new StringBuilder()).append(courseattendancefragment.getString(R.string.attendance_total)).append(": ").append(courseattendancefragment.attendances.size()).append(" ").append(courseattendancefragment.getString(R.string.attendance_students)).toString());
        // A new adapter is built on each load so the grid shows the freshly fetched list rather
        // than the old one.
        courseattendancefragment.gridAdapter = new AttendanceGridAdapter(courseattendancefragment.getActivity(), LayoutInflater.from(courseattendancefragment.getActivity()), courseattendancefragment.attendances);
        courseattendancefragment.gridView.setAdapter(courseattendancefragment.gridAdapter);
        courseattendancefragment.updateStatistics();
    }

    public final CourseAttendanceFragment$2 callback;

    public CourseAttendanceFragment$2$1(CourseAttendanceFragment$2 callback)
    {
        super();
        this.callback = callback;
    }
}
