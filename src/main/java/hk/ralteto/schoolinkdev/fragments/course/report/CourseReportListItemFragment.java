/*
 * Shows one course's attendance report as a single page. onCreateView inflates the layout and
 * caches its views in public fields. onActivityCreated then reads the report, its page position
 * and the page count from the arguments, fills the summary texts and arrows, and attaches an
 * adapter that lists each dated attendance record. The Android lifecycle runs onCreateView before
 * onActivityCreated, so the view fields are set before they are written to. The inner adapter
 * reads the same attendanceReport field, so the list reflects whatever report was loaded from the
 * arguments.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportData;

public class CourseReportListItemFragment extends BaseFragment {

    public CourseAttendanceReport attendanceReport;
    public TextView titleView, attendedHoursView, totalHoursView, averagePercentageView, totalPercentageView;
    public ListView listView;
    public ImageView leftArrow, rightArrow;
    public int position;
    public int max;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These three argument keys match the Bundle built by CourseUnitDetailPageAdapter.getItem,
        // where "max" is the total number of report pages.
        attendanceReport = (CourseAttendanceReport) getArguments().getSerializable("jsonObject");
        position = getArguments().getInt("position");
        max = getArguments().getInt("max");

        titleView.setText(attendanceReport.courseUnitCode + "\n" + attendanceReport.courseUnitName);
        attendedHoursView.setText(Integer.toString(attendanceReport.punctualCount));
        totalHoursView.setText(Integer.toString(attendanceReport.currentLessonCount));
        // Percentages keep two decimals, so 87.5 is shown as "87.50%"; the format uses the
        // device's default locale for the decimal separator.
        averagePercentageView.setText(String.format("%.2f", attendanceReport.currentPercentage) + "%");
        totalPercentageView.setText(String.format("%.2f", attendanceReport.totalPercentage) + "%");

        // The right arrow appears on every page except the last; with max 3, pages 0 and 1 show it
        // and page 2 does not. This code only ever makes arrows visible, so their other state
        // comes from the layout.
        if (position >= 0 && position != max - 1)
            rightArrow.setVisibility(View.VISIBLE);

        // Pager positions are always below max, so this effectively shows the left arrow on every
        // page except the first.
        if (position <= max && position != 0)
            leftArrow.setVisibility(View.VISIBLE);

        CourseUnitAttendanceReportAdapter adapter = new CourseUnitAttendanceReportAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pagerview_course_report_dataview, container, false);
        titleView = view.findViewById(R.id.title);
        listView = view.findViewById(R.id.listView);
        leftArrow = view.findViewById(R.id.arrow_left);
        rightArrow = view.findViewById(R.id.arrow_right);
        attendedHoursView = view.findViewById(R.id.totalAttendanceHours);
        totalHoursView = view.findViewById(R.id.totalCourseHours);
        averagePercentageView = view.findViewById(R.id.averagePercentage);
        totalPercentageView = view.findViewById(R.id.totalPercentage);
        return view;
    }

    public class CourseUnitAttendanceReportAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            // A missing report or attendance list yields zero rows, so the ListView stays empty
            // instead of failing.
            return (attendanceReport != null && attendanceReport.courseAttendances != null) ? attendanceReport.courseAttendances.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            // There is no null guard here; it relies on the list only asking for positions below
            // getCount.
            return attendanceReport.courseAttendances.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs once per
            // inflated row rather than once per bind.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_course_unit_report, parent, false);
                holder = new ViewHolder();
                holder.date = convertView.findViewById(R.id.date);
                holder.periodName = convertView.findViewById(R.id.periodName);
                holder.mark = convertView.findViewById(R.id.mark);
                holder.hourCount = convertView.findViewById(R.id.hourCount);
                convertView.setTag(holder);
            } else {
                holder = (CourseReportListItemFragment.ViewHolder) convertView.getTag();
            }
            // hourCount starts at zero for every row, so each row shows either 0 or 1.
            Integer flag = null;
            int hourCount = 0;
            CourseAttendanceReportData attendanceData = attendanceReport.courseAttendances.get(position);
            holder.date.setText(attendanceData.date);
            holder.periodName.setText(attendanceData.periodName);
            flag = attendanceData.attendanceFlag;

            // The null check comes before comparing, so a missing flag never unboxes. Flag 0 gives
            // a green tick and counts one hour; 1, 2 and 3 give blue, yellow and red ticks; null
            // or any other value shows no_record.
            if (flag != null && flag == 0) {
                holder.mark.setImageResource(R.drawable.tick_green);
                hourCount++;
            } else if (flag != null && flag == 1) {
                holder.mark.setImageResource(R.drawable.tick_blue);
            } else if (flag != null && flag == 2) {
                holder.mark.setImageResource(R.drawable.tick_yellow);
            } else if (flag != null && flag == 3) {
                holder.mark.setImageResource(R.drawable.tick_red);
            } else {
                holder.mark.setImageResource(R.drawable.no_record);
            }

            holder.hourCount.setText(Integer.toString(hourCount));
            return convertView;
        }


    }

    /**
     * This holds the four row views cached by getView; it is stored as a tag on each recycled row.
     */
    public static class ViewHolder {
        public ImageView mark;
        public TextView date;
        public TextView hourCount;
        public TextView periodName;
    }
}
