package hk.ralteto.schoolinkdev.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;

import java.util.ArrayList;

/**
 * The students of a lesson as grid cells: class number and name, with the tick of their attendance
 * flag in the colours of the marking buttons.
 */
public class AttendanceGridAdapter extends BaseAdapter {

    /**
     * Indexed by attendanceFlag, so an enabled student's flag must be 0 to 3, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TICKS = {R.drawable.tick_green, R.drawable.tick_blue, R.drawable.tick_yellow, R.drawable.tick_red};

    public final FragmentActivity activity;
    public final LayoutInflater inflater;
    public final ArrayList<CourseAttendances> attendances;

    public AttendanceGridAdapter(FragmentActivity activity, LayoutInflater inflater, ArrayList<CourseAttendances> attendances) {
        this.activity = activity;
        this.inflater = inflater;
        this.attendances = attendances;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return attendances == null ? 0 : attendances.size();
    }

    @Override
    public Object getItem(int position) {
        return attendances.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ui_attendance_grid_item, parent, false);
        }
        CourseAttendances attendance = attendances.get(position);
        ((TextView) convertView.findViewById(R.id.studentName)).setText(attendance.classNumber + ". " + attendance.getName());
        ((ImageView) convertView.findViewById(R.id.attendanceMark))
                .setImageResource(attendance.isDisabled() ? R.drawable.no_record : TICKS[attendance.attendanceFlag]);
        // Disabled students show no_record whatever their flag, and their cells take no taps.
        convertView.setEnabled(!attendance.isDisabled());
        return convertView;
    }
}
