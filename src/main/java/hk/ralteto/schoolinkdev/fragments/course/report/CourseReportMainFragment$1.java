package hk.ralteto.schoolinkdev.fragments.course.report;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.PieChartItem;

import java.util.ArrayList;

/**
 * Parses the attendance report response into report models and pie chart items for
 * CourseReportMainFragment.
 */
class CourseReportMainFragment$1 implements AppManager.GetJsonCallback {
    public final CourseReportMainFragment fragment;

    public CourseReportMainFragment$1(CourseReportMainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(JsonElement jsonElement) {
        // A null or empty response leaves the lists empty and never hides the progress indicator.
        if (jsonElement != null && jsonElement.getAsJsonObject().size() > 0) {
            Log.d("getCourseReport", jsonElement.toString());
            JsonArray items = jsonElement.getAsJsonObject().get("courseGroups").getAsJsonArray();
            for (int i = 0; i < items.size(); i++) {
                JsonObject object = items.get(i).getAsJsonObject();
                CourseAttendanceReport attendanceReport = APIHttpClient.parseObject(object, CourseAttendanceReport.class);
                // courseReports and chartItems are appended in the same order, so a grid position
                // maps to the same report in the pager.
                this.fragment.courseReports.add(attendanceReport);
                int punctualCount = object.get("punctualCount").getAsInt();
                int lateCount = object.get("lateCount").getAsInt();
                int lessonCount = object.get("currentLessonCount").getAsInt();
                ArrayList<PieEntry> values = new ArrayList();
                // avoid an empty chart when no lessons were held yet
                if (lessonCount == 0) {
                    lessonCount = 1;
                }
                values.add(new PieEntry((float) punctualCount, ""));
                // The second slice is the non-punctual remainder; with 7 of 10 lessons the slices
                // are 7 and 3. With no lessons the divisor 1 gives slices 0 and 1.
                values.add(new PieEntry((float) (lessonCount - punctualCount), ""));
                PieDataSet dataSet = new PieDataSet(values, "");
                dataSet.setSliceSpace(0.0f);
                dataSet.setColors(this.fragment.chartColors);
                PieData data = new PieData(dataSet);
                PieChartItem item = new PieChartItem();
                item.chartData = data;
                item.context = this.fragment.getActivity();
                item.jsonObject = object;
                // The centre label uses the server's totalPercentage, rounded, not the slice
                // ratio.
                SpannableString s = new SpannableString(Math.round(object.get("totalPercentage").getAsDouble()) + "%");
                s.setSpan(new RelativeSizeSpan(8.3f), 0, s.length(), 0);
                s.setSpan(new ForegroundColorSpan(-1), 0, s.length(), 0);
                item.centerText = s;
                this.fragment.chartItems.add(item);
            }
            // Callbacks may arrive off the UI thread, so view changes are posted.
            this.fragment.runOnUiThread(new CourseReportMainFragment$1$1(this));
        }
    }

    @Override
    public void onError(Exception ex) {
        this.fragment.hideProgress();
    }
}
