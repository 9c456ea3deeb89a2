/*
 * Builds the attendance home menu and opens the screen for the row tapped. The signed-in user's
 * canMarkAttendance picks one of two menus. Each row in the other menu pairs with one entry of
 * students at the same index. onItemClick tells the two modes apart by whether students is empty.
 */
package hk.ralteto.schoolinkdev.fragments.attendance;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The attendance home. A user who marks attendance gets today's lessons, the class records, the
 * special days and the group attendance; anyone else gets the attendance records of each user of
 * the account whose attendance is taken (the signed-in user and the related users).
 */
public class AttendanceMainFragment extends BaseCommonListFragment {

    public AppUser user;
    /**
     * The row labels, in the order the click handler maps positions.
     */
    public final ArrayList<String> menuItems = new ArrayList<>();
    /**
     * Filled only in the non-marking mode, with entry i behind row i.
     */
    public final ArrayList<AppUser> students = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = AppUser.getDefaultUser();
        // Both lists are cleared because onActivityCreated can run again when the view is
        // recreated.
        menuItems.clear();
        students.clear();
        if (user.canMarkAttendance()) {
            menuItems.add(getString(R.string.attendance_menu_teaching_classes));
            menuItems.add(getString(R.string.attendance_menu_check_records));
            menuItems.add(getString(R.string.attendance_menu_all_special_day));
            menuItems.add(getString(R.string.attendance_menu_all_user_groups));
        } else {
            List<AppUser> users = AppUser.getRelatedUsers();
            // The signed-in user goes first, then the related users in their returned order.
            users.add(0, user);
            for (AppUser member : users) {
                // Users whose attendance is not taken get no row, so row numbers follow only the
                // users kept.
                if (member.canTakeAttendance()) {
                    students.add(member);
                    menuItems.add(getString(R.string.attendance_menu_check_records) + " - " + member.getName());
                }
            }
        }
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment fragment;
        Bundle args = new Bundle();
        // A non-empty students list means the non-marking menu; a user who marks attendance never
        // fills it.
        if (!students.isEmpty()) {
            fragment = new StudentRecordsFragment();
            args.putInt("studentUserID", students.get(position).userID);
        } else if (position == 0) {
            fragment = new AttendanceTimetableFragment();
            // The timetable opens on today, formatted as a four-digit year, month and day.
            args.putString("calendarDate", new DateTime().toString("yyyy-MM-dd"));
        } else if (position == 1) {
            fragment = new AttendanceRecordsFragment();
        } else if (position == 2) {
            fragment = new AttendanceSpecialDayFragment();
        } else {
            fragment = new AttendanceUserGroupsFragment();
        }
        // The arguments are set even when empty, so every target gets a bundle.
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_attendance);
    }
}
