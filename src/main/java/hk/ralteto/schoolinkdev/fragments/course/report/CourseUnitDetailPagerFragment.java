/*
 * Hosts a ViewPager with one CourseReportListItemFragment per attendance report, opening at the
 * course that was tapped in the grid. onCreateView reads the user and the report list from the
 * arguments. onActivityCreated attaches the page adapter and jumps to startPosition. onResume sets
 * the title, adding the user's name when the user is not the default one.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseAttendanceReport;

import java.util.ArrayList;

public class CourseUnitDetailPagerFragment extends BaseFragment {
    public AppUser user;
    public ArrayList reports;
    public ViewPager pager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        CourseUnitDetailPageAdapter adapter = new CourseUnitDetailPageAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // The jump must come after setAdapter, because the pager has no pages before an adapter is
        // set.
        pager.setCurrentItem(getArguments().getInt("startPosition"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_report_pager, null);
        pager = view.findViewById(R.id.pager);
        pager.setClickable(false);
        // A negative userID falls back to the default user; otherwise findUser's result may be
        // null, and onResume checks for that.
        user = getArguments().getInt("userID") < 0 ? AppUser.getDefaultUser() : AppUser.findUser(getArguments().getInt("userID"));
        reports = (ArrayList) getArguments().getSerializable("jsonObject");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (user != null) {
            if (AppUser.getDefaultUser().userID == user.userID) {
                setTitle(R.string.course_attendance);
            } else {
                setTitle(getString(R.string.course_attendance) + " - " + user.getName());
            }
        } else {
            setTitle(R.string.course_attendance);
        }
    }

    public class CourseUnitDetailPageAdapter extends FragmentStatePagerAdapter {
        public CourseUnitDetailPageAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            // Each report is one page.
            return reports.size();
        }

        @Override
        public Fragment getItem(int position) {
            CourseAttendanceReport report = (CourseAttendanceReport) reports.get(position);
            // The page count goes to every page so it can decide which arrows to show; with 3
            // reports, page 0 shows only a right arrow.
            int max = reports.size();
            Bundle b = new Bundle();
            b.putInt("position", position);
            b.putInt("max", max);
            b.putSerializable("jsonObject", report);
            Fragment f = new CourseReportListItemFragment();
            f.setArguments(b);
            return f;
        }
    }
}
