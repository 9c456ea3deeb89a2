package hk.ralteto.schoolinkdev.fragments.homework;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class HomeworkMainFragment extends BaseCommonListFragment {

    public AppUser defaultUser;
    public List relatedUsers;
    public ArrayList accessibleUserNames;


    public final void openHomeworkForUser(AppUser user) {
        Bundle bundle = new Bundle();
        bundle.putInt("userID", user.userID);

        HomeworkWebFragment fragment = new HomeworkWebFragment();
        fragment.setArguments(bundle);

        pushFragment(fragment);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        defaultUser = AppUser.getDefaultUser();
        accessibleUserNames = new ArrayList<>();

        if (defaultUser.canSubmitHomework() || defaultUser.canManageHomework()) {
            accessibleUserNames.add(defaultUser.getName());
        }

        // Only related users shown in the list are kept, so list positions match
        relatedUsers = new ArrayList<>();
        for (AppUser relatedUser : (List<AppUser>)AppUser.getRelatedUsers()) {
            if (relatedUser.canSubmitHomework()) {
                accessibleUserNames.add(relatedUser.getName());
                relatedUsers.add(relatedUser);
            }
        }

        // With one name or none, no list is shown and that user's homework opens directly: the one
        // related user when only that user is listed, else the default user, even when that user
        // has no homework rights. replaceFragment is used when there is a back stack, otherwise
        // switchFragment.
        if (accessibleUserNames.size() > 1) {
            listView.setAdapter(new CommonListArrowAdapter(getActivity(), accessibleUserNames));

        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("userID", relatedUsers.size() == 1 ? ((AppUser) relatedUsers.get(0)).userID : defaultUser.userID);

            HomeworkWebFragment fragment = new HomeworkWebFragment();
            fragment.setArguments(bundle);

            if (canGoBack()) {
                replaceFragment(fragment);

            } else {
                switchFragment(fragment);
            }
        }
    }

    // Listeners

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same test as the list build, so the position offset matches: position 0 is the
        // default user only when that user was added.
        if (defaultUser.canSubmitHomework() || defaultUser.canManageHomework()) {
            if (position == 0) {
                openHomeworkForUser(defaultUser);

            } else {
                openHomeworkForUser((AppUser)relatedUsers.get(position - 1));
            }

        } else {
            openHomeworkForUser((AppUser)relatedUsers.get(position));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        setTitle(HWSetting.hwSetting().getName());
    }
}
