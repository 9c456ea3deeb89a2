/*
 * Shows a semester's course timetable as one swipeable page per day, for a given user or the
 * default user. Once the view exists, onActivityCreated reads the active semester's start and end
 * dates, attaches the inner adapter and the tab strip, and opens today's page. The adapter turns
 * each page position into a date and builds an SPCourseTimetableFragment for it, passing that date
 * and the user ID as arguments, and labels each tab with the date and the day's timetable name.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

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
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

public class SPCoursePagerFragment extends BaseFragment {

    public AppUser user;

    public ViewPager pager;

    public String startDate, endDate;

    public CenterablePageSlidingTabStrip tabStrip;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With arguments, the user comes only from the "appUser" entry; the default user is used
        // only when there are no arguments at all.
        if (getArguments() != null) {
            user = (AppUser) getArguments().getSerializable("appUser");
        } else {
            user = AppUser.getDefaultUser();
        }
        CourseSemesters semester = CourseSemesters.getActiveSemester();
        // With no active semester no adapter is set, so the pager and tab strip stay empty.
        if (semester != null) {
            startDate = semester.startDate;
            endDate = semester.endDate;
            CourseTimetablePageAdapter adapter = new CourseTimetablePageAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);
            tabStrip.setViewPager(pager);
            // The start page is the day count from startDate to today, the same position getItem
            // maps back to today's date; today 12 days after startDate opens page 12.
            pager.setCurrentItem(DateTimeHelper.getDateDiff(startDate, new DateTime().toString("yyyy-MM-dd")));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onActivityCreated in the fragment lifecycle, so pager and tabStrip exist
        // when the adapter is attached there.
        View view = inflater.inflate(R.layout.fragment_course_attendance_pager, null);

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppUser.getDefaultUser().userID == user.userID) {
            setTitle(R.string.course_timetable);
        } else {
            setTitle(getString(R.string.course_timetable) + " - " + user.getName());
        }
    }

    /**
     * Reads startDate, endDate and user from the enclosing fragment, so it is only built after
     * onActivityCreated has set them.
     */
    public class CourseTimetablePageAdapter extends FragmentStatePagerAdapter {

        public CourseTimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page a day from startDate to endDate included, so page positions map to dates
            // from startDate onward.
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Position n is startDate plus n days, sent in yyyy-MM-dd form, the form
            // SPCourseTimetableFragment looks its calendar entry up by.
            DateTime date = new DateTime(startDate).plusDays(position);

            Bundle args = new Bundle();
            args.putString("calendarDate", date.toString("yyyy-MM-dd"));
            args.putInt("userID", user.userID);

            Fragment fragment = new SPCourseTimetableFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            DateTime date = new DateTime(startDate);
            String title;

            // A day with no semester calendar entry is labelled Holiday; otherwise the label is
            // its timetable day's name.
            SemesterCalendars calendar = SemesterCalendars.findCalendar(date.plusDays(position).toString("yyyy-MM-dd"));
            TimetableDays timetableDays = null;
            if (calendar != null) {
                timetableDays = TimetableDays.findTimetableDays(Integer.parseInt(calendar.timetableID), Integer.parseInt(calendar.dayID));
            }

            if (calendar == null) {
                title = "Holiday";
            } else {
                title = timetableDays.dayName;
            }


            return date.plusDays(position).toString(DateTimeHelper.getCourseDateFormatter()) + " " + title;
        }
    }
}
