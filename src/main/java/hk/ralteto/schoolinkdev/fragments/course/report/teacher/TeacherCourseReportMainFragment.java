/*
 * Loads the default user's teacher attendance reports and lists one row per course group.
 * onActivityCreated shows progress and requests the reports from AppManager. On success it parses
 * the "courseGroups" array with Gson into the reports list. Both the success and the error path
 * then set a new adapter and hide the progress on the UI thread. The adapter reads reports by
 * reference, and onListItemClick passes the report at the tapped position to
 * TeacherCourseReportLessonOverViewFragment under the key "cart".
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReportTeacher;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;

public class TeacherCourseReportMainFragment extends BaseListFragment {
    public ArrayList<CourseAttendanceReportTeacher> reports;
    public LinearLayout emptyLayout;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh list is made each time the activity is created, so earlier results are not shown
        // again; the error path therefore shows an empty list.
        reports = new ArrayList<>();

        // The empty layout is hidden while the request is in flight, so "no data" does not flash
        // before the result arrives.
        emptyLayout.setVisibility(View.INVISIBLE);
        reports.clear();
        // hideProgress is called in both the success and the error callback.
        showProgress();
        AppManager.getAttendanceReportTeacher(
                AppUser.getDefaultUser().userID,
                new AppManager.GetJsonCallback() {
                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setListAdapter(new TeacherCourseReportAdapter());
                                hideProgress();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(JsonElement json) {
                        JsonObject object = json.getAsJsonObject();
                        // The response must be an object holding a "courseGroups" array; the count
                        // only decides whether to parse.
                        int courseGroupCount = object.get("courseGroups").getAsJsonArray().size();
                        if (courseGroupCount > 0) {
                            JsonArray array = object.get("courseGroups").getAsJsonArray();
                            // Reports are appended in array order, so list row i maps to reports
                            // index i.
                            for (int i = 0; i < array.size(); i++) {
                                CourseAttendanceReportTeacher report =
                                        new Gson().fromJson(array.get(i), CourseAttendanceReportTeacher.class);
                                reports.add(report);
                            }
                        }
                        // The adapter is set even when there are zero groups, so the progress
                        // indicator is still hidden and the list shows its empty view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setListAdapter(new TeacherCourseReportAdapter());
                                hideProgress();
                            }
                        });
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_course_timetable, null);
        emptyLayout = (LinearLayout) v.findViewById(android.R.id.empty);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (reports != null) {
            // The position indexes reports directly because the adapter exposes that list
            // one-to-one.
            CourseAttendanceReportTeacher report = reports.get(position);

            Fragment fragment = new TeacherCourseReportLessonOverViewFragment();

            Bundle bundle = new Bundle();
            bundle.putSerializable("cart", report);

            fragment.setArguments(bundle);

            pushFragment(fragment);

        }
    }

    /**
     * Every method reads the outer reports field, so the adapter reflects whatever that list holds
     * at the time it is queried.
     */
    public class TeacherCourseReportAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public Object getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.listitem_attendance_report_teacher_main, parent, false);

                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.subtitleText = (TextView) convertView.findViewById(android.R.id.text2);

                // The badge is created once per inflated row and kept in the holder, so recycled
                // rows reuse it instead of attaching another badge to the same view.
                holder.percentBadge = new BadgeView(getActivity(), convertView.findViewById(R.id.percentage));
                holder.percentBadge.setBadgeBackgroundColor(0xFFE48A64);
                holder.percentBadge.setTextSize(15.5f);
                holder.percentBadge.show();

                holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Arrow styling runs on every bind, so recycled rows get it too.
            UIHelpers.setArrowStyle(holder.arrowImage, getContext());

            CourseAttendanceReportTeacher report = reports.get(position);

            holder.titleText.setText(report.courseGroupName);
            holder.subtitleText.setText(report.courseUnitName);

            // The current percentage uses two decimals, so 85.0 becomes "85.00%".
            holder.percentBadge.setText(String.format("%.2f", report.currentPercentage) + "%");

            return convertView;
        }
    }

    public static class ViewHolder {
        public TextView titleText;
        public TextView subtitleText;
        public BadgeView percentBadge;
        public ImageView arrowImage;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on each resume, so it is restored when this list becomes active again.
        setTitleRes(R.string.course_attendance);
    }
}
