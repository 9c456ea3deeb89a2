/*
 * Lists the related users by name; tapping one opens CourseMainFragment with that user's ID.
 */
package hk.ralteto.schoolinkdev.fragments.course.user.parent;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A parent picks one of the related users (the children), whose course screens then open.
 */
public class ParentSelectStudentListFragment extends BaseCommonListFragment {

    /**
     * Kept in the same order as the rows, so a row position indexes it.
     */
    public List<AppUser> students;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        students = AppUser.getRelatedUsers();
        ArrayList<String> names = new ArrayList<>();
        for (AppUser student : students) {
            names.add(student.getName());
        }
        listView.setAdapter(new CommonListArrowAdapter(getActivity(), names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // The userID argument tells the course screens whose courses to show.
        args.putInt("userID", students.get(position).userID);
        CourseMainFragment fragment = new CourseMainFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_course);
    }
}
