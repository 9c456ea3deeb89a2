/*
 * Builds the course menu for a given user or the default user, and opens the matching screen when
 * an entry is tapped. onActivityCreated picks the user, then chains two AppManager calls: first
 * the active semester, then all courses. Each step moves on whether it succeeds or fails. After
 * both, MenuBuilder fills menuItems on the UI thread and sets the list adapter, adding the mentor
 * and activities entries only for users who can mark attendance. onItemClick depends on that
 * order: the first three positions are handled by index, later ones by their text.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.ArrayList;

public class CourseMainFragment extends BaseCommonListFragment {

    /**
     * The user this menu is for: taken from the arguments when given, otherwise the default user.
     * It must be set before onResume or any click, since both read it without a null check.
     */
    public AppUser user;
    /**
     * Menu strings in display order. The list is empty until MenuBuilder runs.
     */
    public ArrayList menuItems;

    // Gives the callback classes access to the fragment's application
    public static SchooLinkApplication getSchooLinkApplication(CourseMainFragment fragment) {
        return fragment.application;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With arguments present, userID is checked before appUser. Arguments that hold neither
        // key leave user as it was.
        if (getArguments() != null) {
            if (getArguments().containsKey("userID"))
                user = AppUser.findUser(getArguments().getInt("userID"));
            else if (getArguments().containsKey("appUser")) {
                user = (AppUser) getArguments().getSerializable("appUser");
            }
        }
        else
            user = AppUser.getDefaultUser();

        menuItems = new ArrayList();
        showProgress(false);

        // Starts the load chain that ends in MenuBuilder.
        AppManager.getActiveSemester(new SemesterLoadedCallback(this));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            // Timetable: users who can mark attendance get CoursePagerFragment. Others get the
            // per-user pager, given this user.
            if (user.canMarkAttendance())
                pushFragment(new CoursePagerFragment());
            else {
                 SPCoursePagerFragment coursePagerFragment = new SPCoursePagerFragment();
                Bundle args = new Bundle();
                args.putSerializable("appUser", user);
                coursePagerFragment.setArguments(args);
                pushFragment(coursePagerFragment);
            }

        }
        else if (position == 1) {
            // Attendance report: the teacher view for users who can mark attendance, otherwise the
            // per-user report for this user.
            if (user.canMarkAttendance())
                pushFragment(new TeacherCourseReportMainFragment());
            else {
                CourseReportMainFragment reportFragment = new CourseReportMainFragment();
                Bundle args = new Bundle();
                args.putSerializable("appUser", user);
                reportFragment.setArguments(args);
                pushFragment(reportFragment);
            }
        }
        else if (position == 2) {
            // Mentor groups open for the default user's ID, not for user. For other users this
            // position does nothing.
            if (user.canMarkAttendance()) {
                AppUser defaultUser = AppUser.getDefaultUser();
                Bundle args = new Bundle();
                args.putInt("userID", defaultUser.userID);
                MentorGroupSelectionFragment fragment = new MentorGroupSelectionFragment();
                fragment.setArguments(args);
                pushFragment(fragment);
            }
        } else {

            // Past index 2, the entry is matched by its text, because the activities entry appears
            // only when the customer has that module.
            String menuItemName = (String) menuItems.get(position);
            if (menuItemName.equals(getString(R.string.course_activities))) {
                CourseActivityAttendanceFragment courseActivityAttendanceFragment = new CourseActivityAttendanceFragment();

                pushFragment(courseActivityAttendanceFragment);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUser defaultUser = AppUser.getDefaultUser();
        // Viewing another user's menu adds that user's name to the title.
        if (defaultUser.userID == user.userID)
            setTitle(R.string.menu_course);
        else
            setTitle(getString(R.string.menu_course)+" - "+user.getName());
    }

    /**
     * Moves on to loading all courses whatever the semester result.
     */
    static class SemesterLoadedCallback
        implements AppManager.CompletionCallback
    {

        @Override
        public final void onFailure()
        {
            AppManager.getAllCourses(new CoursesLoadedCallback(fragment));
        }

        @Override
        public final void onSuccess()
        {
            AppManager.getAllCourses(new CoursesLoadedCallback(fragment));
        }

        public final CourseMainFragment fragment;

        public SemesterLoadedCallback(CourseMainFragment coursemainfragment)
        {
            super();
            fragment = coursemainfragment;
        }
    }

    /**
     * Hides progress and builds the menu on either outcome, so the menu appears even when loading
     * fails.
     */
    static class CoursesLoadedCallback
        implements AppManager.CompletionCallback
    {

        @Override
        public final void onFailure()
        {
            fragment.hideProgress();
            fragment.runOnUiThread(new MenuBuilder(fragment));
        }

        @Override
        public final void onSuccess()
        {
            fragment.hideProgress();
            fragment.runOnUiThread(new MenuBuilder(fragment));
        }

        public final CourseMainFragment fragment;

        public CoursesLoadedCallback(CourseMainFragment coursemainfragment)
        {
            super();
            fragment = coursemainfragment;
        }
    }

    static class MenuBuilder
        implements Runnable
    {

        @Override
        public final void run()
        {
            CourseMainFragment coursemainfragment = fragment;
            // Skips the build if the fragment is no longer attached, since getString and the
            // adapter need an activity.
            if(coursemainfragment.getActivity() != null)
            {
                CustomerInfo customerinfo = CustomerInfo.getDefaultCustomer(CourseMainFragment.getSchooLinkApplication(coursemainfragment));
                // This order fixes the positions onItemClick checks: timetable 0, attendance 1,
                // mentor 2, activities 3.
                coursemainfragment.menuItems.add(coursemainfragment.getString(R.string.course_timetable));
                coursemainfragment.menuItems.add(coursemainfragment.getString(R.string.course_attendance));
                if(coursemainfragment.user.canMarkAttendance())
                {
                    coursemainfragment.menuItems.add(coursemainfragment.getString(R.string.course_mentor));
                    if(customerinfo.hasCourseActivityModule())
                        coursemainfragment.menuItems.add(coursemainfragment.getString(R.string.course_activities));
                }
                // The adapter gets the same menuItems list that onItemClick indexes.
                coursemainfragment.listView.setAdapter(new CommonListArrowAdapter(coursemainfragment.getActivity(), coursemainfragment.menuItems));
            }
        }

        public final CourseMainFragment fragment;

        public MenuBuilder(CourseMainFragment coursemainfragment)
        {
            super();
            fragment = coursemainfragment;
        }
    }

}
