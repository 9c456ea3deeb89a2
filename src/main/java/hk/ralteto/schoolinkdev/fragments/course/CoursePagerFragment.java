/*
 * Pages through the active semester's timetable, one day per page, with a tab strip of dates.
 * onActivityCreated stores the semester's start and end dates in fields. The page adapter uses
 * those fields for its count, its titles and its page arguments, and the pager then opens on
 * today's page. With no active semester, no adapter is set and the pager stays empty.
 */
package hk.ralteto.schoolinkdev.fragments.course;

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
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

public class CoursePagerFragment extends BaseFragment {

    /**
     * A page's position is its number of days after startDate. Each page is a
     * CourseTimetableFragment for that date.
     */
    public class CourseTimetablePageAdapter extends FragmentStatePagerAdapter {
        public CourseTimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page a day, the end date included: a start of 2000-01-01 and an end of
            // 2000-01-03 give 3 pages.
            int diff = DateTimeHelper.getDateDiff(startDate, endDate) + 1;
            return diff;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the start date plus position days. For example, position 2 from
            // 2000-01-01 shows 2000-01-03 in the course date format.
            String datets = new DateTime(startDate).plusDays(position).toString(DateTimeHelper.getCourseDateFormatter());
            return datets;
        }

        @Override
        public Fragment getItem(int position) {
            // Passes the page's date as yyyy-MM-dd under the calendarDate key.
            String date = new DateTime(startDate).plusDays(position).toString("yyyy-MM-dd");
            Bundle val = new Bundle();
            val.putString("calendarDate", date);
            CourseTimetableFragment ctf = new CourseTimetableFragment();
            ctf.setArguments(val);
            return ctf;
        }
    }

    public String startDate;
    public String endDate;
    public ViewPager viewPager;
    public CenterablePageSlidingTabStrip tabStrip;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CourseSemesters semester = CourseSemesters.getActiveSemester();
        if (semester != null) {
            startDate = semester.startDate;
            endDate = semester.endDate;

            // Uses the child fragment manager because the pages live inside this fragment.
            CourseTimetablePageAdapter pageAdapter = new CourseTimetablePageAdapter(getChildFragmentManager());
            viewPager.setAdapter(pageAdapter);
            tabStrip.setViewPager(viewPager);

            String today = new DateTime().toString("yyyy-MM-dd");
            // Opens on today's page. For example, a start of 2000-01-01 and a today of 2000-01-05
            // give a diff of 4, which is the fifth page.
            int diff = DateTimeHelper.getDateDiff(startDate, today);
            viewPager.setCurrentItem(diff);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_pager, null);

        viewPager = (ViewPager)view.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_course);
    }
}
