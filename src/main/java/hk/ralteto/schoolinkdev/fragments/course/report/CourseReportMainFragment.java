/*
 * Loads a user's attendance reports and shows one pie chart per course group in a grid; tapping a
 * chart opens a pager over all of the courses. onActivityCreated picks the user and the two chart
 * colours. onCreateView wires up the grid. Each onResume clears both lists, binds an empty adapter
 * and requests the reports. AttendanceReportCallback parses every course group into a report and a
 * PieChartItem, appending to courseReports and chartItems in the same order. It then posts
 * ChartGridRefresh to rebind the grid and hide the progress. Because both lists share that order,
 * a grid position is also the index into courseReports.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.ChartItem;
import hk.ralteto.schoolinkdev.ui.PieChartItem;

import java.util.ArrayList;
import java.util.List;

public class CourseReportMainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public AppUser user;
    public GridView gridView;
    /**
     * This list is final because every ChartDataAdapter is built over this same instance, and the
     * callback appends to it.
     */
    public final ArrayList chartItems = new ArrayList();
    public ArrayList courseReports;
    public int[] chartColors;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            user = (AppUser) getArguments().getSerializable("appUser");
        } else {
            this.user = AppUser.getDefaultUser();
        }

        // Index 0 colours the punctual slice and index 1 colours the remainder, matching the order
        // in which the callback adds pie entries.
        chartColors = new int[]{UIHelpers.getArrowColor(getContext()),
                UIHelpers.getTintColor(UIHelpers.getArrowColor(getContext()), 4)};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_report_main, container, false);
        gridView = view.findViewById(R.id.attendanceReportGrid);
        gridView.setOnItemClickListener(this);
        courseReports = new ArrayList();
        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The whole report list travels with the tapped index, so the pager can open on that
        // course and still page through all the others.
        int userID = user.userID;
        ArrayList jsonObjects = courseReports;
        Bundle bundle = new Bundle();
        bundle.putInt("userID", userID);
        bundle.putInt("startPosition", position);
        bundle.putSerializable("jsonObject", jsonObjects);

        Fragment fragment = new CourseUnitDetailPagerFragment();
        fragment.setArguments(bundle);
        this.pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Viewing another user adds their name to the title; the default user sees the plain
        // title.
        if (AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.course_attendance);
        } else {
            setTitle(getString(R.string.course_attendance) + " - " + user.getName());
        }
        showProgress();
        // The callback only appends, so clearing here stops each resume from duplicating the
        // charts and reports.
        courseReports.clear();
        chartItems.clear();

        // This shows an empty grid while the request is in flight; the refresh later rebinds it to
        // the filled list.
        gridView.setAdapter(new ChartDataAdapter(getActivity(), 0, chartItems));
        AppManager.getAttendanceReport(user.userID, new AttendanceReportCallback(this));
    }

    public class ChartDataAdapter extends ArrayAdapter<ChartItem> {

        public ChartDataAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public int getItemViewType(int position) {
            // all charts share a single view type
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // There is a single view type, so any recycled convertView may be handed to any
            // ChartItem's getView.
            return 1;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ChartItem item = getItem(position);
            // Each ChartItem builds or reuses its own view; the white background is applied on
            // every bind.
            View view = item.getView(getContext(), convertView);
            view.setBackgroundColor(Color.WHITE);

            return view;
        }

    }

    /**
     * This is a static nested class that keeps an explicit fragment reference instead of an
     * implicit outer-instance link.
     */
    static class AttendanceReportCallback implements AppManager.GetJsonCallback {
        public final CourseReportMainFragment fragment;

        public AttendanceReportCallback(CourseReportMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(JsonElement jsonElement) {
            // A null or empty response adds nothing, and in that case no refresh is posted from
            // here.
            if (jsonElement != null && jsonElement.getAsJsonObject().size() > 0) {
                Log.d("getCourseReport", jsonElement.toString());
                // Each "courseGroups" element is read twice: once as a parsed
                // CourseAttendanceReport, and once as raw fields for the chart.
                JsonArray items = jsonElement.getAsJsonObject().get("courseGroups").getAsJsonArray();
                for (int i = 0; i < items.size(); i++) {
                    JsonObject object = items.get(i).getAsJsonObject();
                    CourseAttendanceReport attendanceReport = APIHttpClient.parseObject(object, CourseAttendanceReport.class);
                    this.fragment.courseReports.add(attendanceReport);
                    int punctualCount = object.get("punctualCount").getAsInt();
                    int lateCount = object.get("lateCount").getAsInt();
                    int lessonCount = object.get("currentLessonCount").getAsInt();
                    ArrayList<PieEntry> values = new ArrayList();
                    // avoid an empty chart when no lessons were held yet
                    if (lessonCount == 0) {
                        // Forcing the count to 1 with no punctual lessons gives slices of 0 and 1,
                        // so the chart draws as a full ring in the second colour. With punctual 18
                        // of 20 lessons, the slices are 18 and 2.
                        lessonCount = 1;
                    }
                    values.add(new PieEntry((float) punctualCount, ""));
                    values.add(new PieEntry((float) (lessonCount - punctualCount), ""));
                    PieDataSet dataSet = new PieDataSet(values, "");
                    dataSet.setSliceSpace(0.0f);
                    dataSet.setColors(this.fragment.chartColors);
                    PieData data = new PieData(dataSet);
                    PieChartItem item = new PieChartItem();
                    item.chartData = data;
                    item.context = this.fragment.getActivity();
                    item.jsonObject = object;
                    // The centre text rounds totalPercentage, so 87.5 becomes "88%". It is drawn
                    // 8.3 times larger, and colour -1 (ARGB 0xFFFFFFFF) makes it white.
                    SpannableString s = new SpannableString(Math.round(object.get("totalPercentage").getAsDouble()) + "%");
                    s.setSpan(new RelativeSizeSpan(8.3f), 0, s.length(), 0);
                    s.setSpan(new ForegroundColorSpan(-1), 0, s.length(), 0);
                    item.centerText = s;
                    this.fragment.chartItems.add(item);
                }
                // Grid and progress changes are handed to ChartGridRefresh through runOnUiThread
                // rather than being done in this callback.
                this.fragment.runOnUiThread(new ChartGridRefresh(this));
            }
        }

        @Override
        public void onError(Exception ex) {
            this.fragment.hideProgress();
            UIHelpers.showMessageDialog(this.fragment.getActivity(), R.string.network_error_title, R.string.network_error_message, null);
        }
    }

    static class ChartGridRefresh implements Runnable {
        public final AttendanceReportCallback callback;

        public ChartGridRefresh(AttendanceReportCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // The new adapter wraps the same chartItems list that the callback just filled.
            this.callback.fragment.gridView.setAdapter(this.callback.fragment.new ChartDataAdapter(this.callback.fragment.getActivity(), 0, this.callback.fragment.chartItems));
            this.callback.fragment.hideProgress();
        }
    }

}
