package hk.ralteto.schoolinkdev.fragments.course.report;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.ui.ChartItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one pie chart per course group and opens the detail pager when a chart is tapped.
 */
public class CourseReportMainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public AppUser user;
    public GridView gridView;
    public final ArrayList chartItems = new ArrayList();
    public ArrayList courseReports;
    public int[] chartColors;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            user = (AppUser) getArguments().getSerializable("appUser");
        } else {
            // Without arguments the report is for the default user.
            this.user = AppUser.getDefaultUser();
        }

        // First colour fills the attended slice, the tinted second colour fills the remainder.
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
        // The user's name is appended only when viewing someone other than the default user.
        if (AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.course_attendance);
        } else {
            setTitle(getString(R.string.course_attendance) + " - " + user.getName());
        }
        showProgress();
        // Both lists are cleared before each reload because the callback appends to them; skipping
        // this would duplicate charts on every resume.
        courseReports.clear();
        chartItems.clear();

        // Shows the emptied list immediately while the request is in flight.
        gridView.setAdapter(new ChartDataAdapter(getActivity(), 0, chartItems));
        AppManager.getAttendanceReport(user.userID, new CourseReportMainFragment$1(this));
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
            return 1;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ChartItem item = getItem(position);
            View view = item.getView(getContext(), convertView);
            view.setBackgroundColor(Color.WHITE);

            return view;
        }

    }

}
