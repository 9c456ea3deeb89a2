/*
 * Lists the mentor groups of the default user for the active semester and opens a student list for
 * the chosen group. onActivityCreated requests the groups from the server. The callback fills
 * mentorGroups and mentorGroupNames in the same order and then sets the arrow-list adapter on the
 * UI thread. A tapped position therefore indexes both lists and selects the group passed to
 * MentorGroupStudentSelectionFragment.
 */
package hk.ralteto.schoolinkdev.fragments.course.mentor;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.MentorGroup;

import java.util.ArrayList;

public class MentorGroupSelectionFragment extends BaseCommonListFragment {

   public AppUser user;
   public ArrayList<MentorGroup> mentorGroups;
   public ArrayList<String> mentorGroupNames;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      user = AppUser.getDefaultUser();
      mentorGroups = new ArrayList<MentorGroup>();
      mentorGroupNames = new ArrayList<String>();

      // This requires a default user and an active semester, since both are dereferenced before
      // the request.
      AppManager.getMentorGroups(user.userID,
              CourseSemesters.getActiveSemester().courseSemesterID,
              new AppManager.GetJsonCallback() {
                 @Override
                 public void onSuccess(JsonElement json) {
                    if (json != null) {
                       // The response must be an object with a "mentorGroups" array, and each
                       // element is mapped to MentorGroup with Gson.
                       JsonArray mgArray = json.getAsJsonObject().get("mentorGroups").getAsJsonArray();
                       for (int i = 0; i < mgArray.size(); i++) {
                          MentorGroup m = new Gson().fromJson(mgArray.get(i), MentorGroup.class);
                          mentorGroups.add(m);
                          mentorGroupNames.add(m.mentorGroupName);
                       }
                       // The adapter is built only after both lists are complete, so names and
                       // groups stay aligned.
                       runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                             listView.setAdapter(new CommonListArrowAdapter(getActivity(), mentorGroupNames));
                          }
                       });
                    }
                 }

                 // Failures are ignored and leave the list without an adapter.
                 @Override
                 public void onError(Exception ex) {
                 }
              });
   }

   @Override
   public void onResume() {
      super.onResume();
      // The title gets the stored user's name only when the current default user differs from the
      // one captured in onActivityCreated.
      if (AppUser.getDefaultUser().equals(user)) {
         setTitle(getString(R.string.course_mentor));
      } else {
         setTitle(getString(R.string.course_mentor) + " - " + user.getName());
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Positions come from mentorGroupNames, which follows mentorGroups order.
      MentorGroup mentorGroup = mentorGroups.get(position);
      Bundle args = new Bundle();
      args.putSerializable("mentorGroup", mentorGroup);
      Fragment nextFragment = new MentorGroupStudentSelectionFragment();
      nextFragment.setArguments(args);
      pushFragment(nextFragment);
   }
}
