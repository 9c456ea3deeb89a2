/*
 * Shows the usernames of the students in the MentorGroup passed as the "mentorGroup" argument, and
 * opens CourseMainFragment for the student tapped. studentUsernames is built in the order of
 * mentorGroup.students, so a list position maps straight back to that student. The tapped student
 * is turned into an AppUser and passed as "appUser".
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.MentorGroup;

import java.util.ArrayList;

public class MentorGroupStudentSelectionFragment extends BaseCommonListFragment {

   public MentorGroup mentorGroup;
   public ArrayList<String> studentUsernames;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      Bundle arguments = getArguments();
      mentorGroup = (MentorGroup) arguments.getSerializable("mentorGroup");
      studentUsernames = new ArrayList<String>();

      // A missing "mentorGroup" argument or a null students list would throw here, before the
      // adapter is set.
      for (int i = 0; i < mentorGroup.students.size(); i++) {
         MentorGroup.MentorUsers user = mentorGroup.students.get(i);
         studentUsernames.add(user.username);
      }

      listView.setAdapter(new CommonListArrowAdapter(getActivity(), studentUsernames));
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Fragment fragment = new CourseMainFragment();
      Bundle args = new Bundle();
      MentorGroup.MentorUsers user = mentorGroup.students.get(position);
      // The new AppUser copies only ID, type, the three name fields and preferred language from
      // the student, and every other field keeps its default value.
      AppUser selectedUser = new AppUser();
      selectedUser.userID = user.userID;
      selectedUser.userTypeID = user.userTypeID;
      selectedUser.nameEng = user.nameEng;
      selectedUser.nameChi = user.nameChi;
      selectedUser.nameSChi = user.nameSChi;
      selectedUser.preferredLanguage = user.preferredLanguage;
      args.putSerializable("appUser", selectedUser);
      fragment.setArguments(args);
      pushFragment(fragment);
   }
}
