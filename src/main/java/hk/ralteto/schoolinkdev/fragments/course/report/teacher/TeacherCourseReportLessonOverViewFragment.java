/*
 * Lists every lesson of one course-group report and opens the details of the lesson that is
 * tapped. onCreateView binds the list and the two header views, and onActivityCreated reads the
 * report from the arguments, attaches the adapter and writes the header. The inner adapter reads
 * report.lessons directly, one row per lesson, so a clicked row position is also the lesson's
 * index. onItemClick relies on that and hands the same report plus the position to
 * TeacherCourseReportLessonDetails.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacherData;

public class TeacherCourseReportLessonOverViewFragment extends BaseFragment implements AdapterView.OnItemClickListener{
    public CourseAttendanceReportTeacher report;
    public ListView listView;
    public TextView titleText;
    public TextView rateText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // retrieve argument from arguments field
        Bundle bundle = getArguments();
        // The report arrives under the key "cart", put there by TeacherCourseReportMainFragment;
        // the adapter below reads this field, so it is assigned before the adapter is set.
        report = (CourseAttendanceReportTeacher) bundle.getSerializable("cart");

        listView.setOnItemClickListener(this);
        listView.setAdapter(new TeacherReportDatesDetailAdapter());

        titleText.setText(report.courseGroupName + "\n" + report.courseUnitName);
        // "%5s" right-pads the label to at least five characters, and "%.2f %%" prints the rate
        // with two decimals and a literal percent sign, so 92.5 becomes "92.50 %".
        rateText.setText(
                String.format("%5s :  %.2f %%", getString(R.string.current_attendance_rate), report.currentPercentage) + "\n" +
                String.format("%5s :  %.2f %%", getString(R.string.total_attendance), report.totalPercentage)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_report_teacher_lesson_overview, null);
        listView = (ListView) v.findViewById(android.R.id.list);
        titleText = (TextView) v.findViewById(android.R.id.text1);
        rateText = (TextView) v.findViewById(android.R.id.text2);

        return v;
    }

    /**
     * No header views are added to the list, so position maps straight onto report.lessons, which
     * is what the details fragment indexes.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        Fragment fragment = new TeacherCourseReportLessonDetails();

        Bundle bundle = new Bundle();
        // The whole report is passed rather than one lesson, because the details screen also needs
        // the group and unit names.
        bundle.putSerializable("cart", report);
        bundle.putInt("position", position);

        fragment.setArguments(bundle);

        pushFragment(fragment);
    }

    /**
     * Backed live by report.lessons, and getItemId returns the position, so rows have no stable
     * ids beyond their index.
     */
    public class TeacherReportDatesDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return report.lessons.size();
        }

        @Override
        public Object getItem(int position) {
            return report.lessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; its child views are
            // cached in a ViewHolder stored as the tag, so reused rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_course_teacher_report_lesson_overview, parent, false);

                holder = new ViewHolder();
                holder.indexText = (TextView) convertView.findViewById(R.id.index);
                holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitleText = (TextView) convertView.findViewById(android.R.id.text2);
                holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CourseAttendanceReportTeacherData data = report.lessons.get(position);
            // Rows are numbered from 1 for display, while position counts from 0.
            holder.indexText.setText(Integer.toString(position + 1));
            holder.titleText.setText(data.date.toString() + " " + data.periodName);
            // Math.round returns a long that is cast to int, so 87.5 shows as "88%" and 87.49 as
            // "87%".
            holder.subtitleText.setText(Integer.toString((int) Math.round(data.lessonPercentage)) + "%");

            // The arrow style is applied on every bind, covering both new and recycled rows.
            UIHelpers.setArrowStyle(holder.arrowImage, getContext());

            return convertView;
        }
    }

    public static class ViewHolder {
        public TextView indexText;
        public TextView titleText;
        public TextView subtitleText;
        public ImageView arrowImage;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on each resume, so it is applied again whenever this fragment comes
        // back to the foreground.
        setTitle(R.string.course_attendance);
    }
}
