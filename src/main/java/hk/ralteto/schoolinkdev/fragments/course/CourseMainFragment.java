package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;

/**
 * Course menu; its items depend on whether the user can mark attendance and whether the course
 * activity module is on.
 */
public class CourseMainFragment extends BaseCommonListFragment {

    public AppUser user;
    public ArrayList menuItems;

    // Gives the callback classes access to the fragment's application
    public static SchooLinkApplication getSchooLinkApplication(CourseMainFragment fragment) {
        return fragment.application;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When arguments exist but hold neither key, user stays null and later taps and onResume
        // will throw.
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

        // Semester fetch first, then all courses, then the menu is built; the courses request runs
        // even if the semester fetch fails.
        AppManager.getActiveSemester(new CourseMainFragment$1(this));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, final int position, long id) {
        // Positions 0 and 1 exist for every user. Position 2 acts only for attendance markers, and
        // later positions are matched by label because the activities item is optional.
        if (position == 0) {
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
            if (user.canMarkAttendance()) {
                AppUser defaultUser = AppUser.getDefaultUser();
                Bundle args = new Bundle();
                // Mentor groups are always opened for the signed-in default user, not for the user
                // being viewed.
                args.putInt("userID", defaultUser.userID);
                MentorGroupSelectionFragment fragment = new MentorGroupSelectionFragment();
                fragment.setArguments(args);
                pushFragment(fragment);
            }
        } else {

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
        // The name suffix appears only when viewing a user other than the default one.
        if (defaultUser.userID == user.userID)
            setTitle(R.string.menu_course);
        else
            setTitle(getString(R.string.menu_course)+" - "+user.getName());
    }

}
