/*
 * Shows one pager page per related user, with a sliding tab strip above it, and remembers the last
 * selected user. onCreateView finds the pager and tabs. onActivityCreated picks the user ID to
 * open on, taken from the arguments or the saved preference, and wires a UserTabPagerAdapter that
 * reads the shared userList through weak references. Each onResume rebuilds the list, refreshes
 * the pages and styles the tabs on the UI thread, through hooks that subclasses implement. onPause
 * saves the current user's ID so the next start can select that user again.
 */
package hk.ralteto.schoolinkdev.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.ui.PagerSlidingTabStrip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseUserTabFragment extends BaseFragment {
    /**
     * This is the argument key read in onActivityCreated, where the same literal is used.
     */
    public static final  String   START_USER_ID  = "start_user_id";
    private static final String   SELECTED_USER  = "selected-user-id";
    private              ViewPager pager;
    private              PagerSlidingTabStrip tabs;
    private              UserTabPagerAdapter pageAdapter;
    /**
     * -1 means no selection is pending; refreshTabs sets it back to -1 once the matching tab has
     * been selected.
     */
    private              int startPageUserID = -1;
    private              List<AppUser> userList;
    private AppUser defaultUser;

    public abstract void onUpdateUserTab(LinearLayout tabsView,
                                         View tabView,
                                         AppUser user);

    public abstract void onPreUserTab();

    public abstract void onPostUserTab();

    public abstract Fragment onCreateFragment();

    public abstract void onResumePageItem(Fragment fragment);

    /**
     * The order matters: the list is rebuilt first, then the adapter is notified, and the tabs are
     * styled last so their child views match the new list.
     */
    public void loadUsers() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUsers();
                refreshPager();
                refreshTabs();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        enableSlidingMenu();

        if (getArguments() != null) {
            // If arguments exist but lack the key, getInt returns 0, not -1, so the code looks for
            // a user with ID 0.
            startPageUserID = getArguments().getInt("start_user_id");
        } else {
            SharedPreferences sp =
                    PreferenceHelper.getSharedPreferences(getContext());

            // The saved preference also defaults to 0 when nothing has been stored.
            startPageUserID = sp.getInt(SELECTED_USER, 0);
        }

        defaultUser = AppUser.getDefaultUser();

        // The adapter holds this same list object, so the clear and addAll in refreshUsers show up
        // in getCount without any reassignment.
        userList = new ArrayList<>();

        UserTabPagerAdapter adapter = new UserTabPagerAdapter(getChildFragmentManager());
        // The weak references stay valid because this fragment's own fields hold strong references
        // to the list and the default user.
        adapter.fragmentCache = new SparseArrayCompat<>();
        adapter.fragmentHost = new WeakReference<>(this);
        adapter.userListRef = new WeakReference<>(userList);
        adapter.defaultUserRef = new WeakReference<>(defaultUser);
        pageAdapter = adapter;
        pager.setAdapter(pageAdapter);
        tabs.setViewPager(pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied.
        View view = inflater.inflate(R.layout.fragment_user_tab, null);
        pager = view.findViewById(R.id.pager);
        tabs = view.findViewById(R.id.tabs);
        tabs.setIndicatorColor(UIHelpers.getTopBarColor(getContext()));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // 保存上次选择的用户ID
        if (userList.size() > 0) {
            startPageUserID = userList.get(pager.getCurrentItem()).userID;
            SharedPreferences sp =
                    PreferenceHelper.getSharedPreferences(getContext());
            sp.edit().putInt(SELECTED_USER, startPageUserID).apply();
        }
    }

    /**
     * 每次重新刷新界面内容
     */
    @Override
    public void onResume() {
        super.onResume();

        // One specific package name gets a different title; every other build uses the main title.
        if (getContext()
                .getPackageName()
                .equals("hk.mobilink.princejewellerywatch")) {
            setTitle(R.string.menu_circular_and_messages);
        } else {
            setTitle(R.string.main_fragment_title);
        }
        loadUsers();
    }

    public void refreshPager() {
        if (pageAdapter != null) {
            pageAdapter.notifyDataSetChanged();
            // fragmentCache holds only pages that currently exist, so the resume hook is skipped
            // when the current page has not been created yet.
            Fragment fragment =
                    (Fragment) pageAdapter.fragmentCache.get(pager.getCurrentItem());
            if (fragment != null) {
                onResumePageItem(fragment);
            }
        }
    }

    public void refreshTabs() {
        // The first user whose ID matches startPageUserID wins. For example, a saved ID of 42 with
        // list IDs [7, 42, 9] selects index 1, and the pending ID is then cleared so later
        // refreshes keep the user's own choice.
        int selectedIndex = -1;
        LinearLayout tabsView = (LinearLayout) tabs.getChildAt(0);

        onPreUserTab();

        for (int i = 0; i < userList.size(); i++) {
            onUpdateUserTab(tabsView,
                            tabsView.getChildAt(i),
                            userList.get(i));
            if (selectedIndex == -1 && startPageUserID != -1 && userList.get(i).userID == startPageUserID) {
                selectedIndex = i;
            }
        }

        if (selectedIndex != -1) {
            pager.setCurrentItem(selectedIndex);
            startPageUserID = -1;
        }
        onPostUserTab();
    }

    public void refreshUsers() {
        userList.clear();
        // Related users come first, and the default user is added last unless its tab is hidden.
        userList.addAll(AppUser.getRelatedUsers());

        if (defaultUser != null && !defaultUser.hideUserTab()) {
            userList.add(defaultUser);
        }

        // An empty list shows an error dialog, but the method still continues and the pager is
        // left with zero pages.
        if (userList.size() == 0) {
            UIHelpers.showMessageDialog(getActivity(),
                                        R.string.main_fragment_account_error_title,
                                        R.string.main_fragment_account_error_message,
                                        null);
        }

        if (tabs != null) {
            tabs.notifyDataSetChanged();
        }
    }

    /**
     * 添加辅助类--UserTabPagerAdapter
     */
    public static class UserTabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each position to its live fragment; instantiateItem fills it and destroyItem clears
         * it.
         */
        public SparseArrayCompat         fragmentCache;
        public WeakReference             fragmentHost;
        public WeakReference             userListRef;
        public WeakReference<AppUser>    defaultUserRef;

        public UserTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // Each page fragment receives its user's ID under "USER" before the pager attaches it.
            args.putInt("USER",
                        ((AppUser) ((List) userListRef.get()).get(position)).userID);
            Fragment fragment = ((BaseUserTabFragment) fragmentHost.get()).onCreateFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return ((List) userListRef.get()).size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            AppUser user = ((List<AppUser>) userListRef.get()).get(position);

            // When type display is on, every user except the default one gets its own type name
            // appended. Without a default user, only the plain name is shown.
            if (defaultUserRef.get() != null && defaultUserRef.get()
                              .showTypeInUserTab() && ((AppUser) defaultUserRef.get()).userID != user.userID) {
                // For example, with a default user of ID 1 and type display on, user "Chan" with
                // ID 2 and type "Student" gets the title "Chan Student".
                return user.getName() + " " + user
                                                      .getUserType()
                                                      .getName();
            } else {
                return ((List<AppUser>) userListRef.get()).get(position)
                                                          .getName();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container,
                                      int position) {
            Fragment fragment =
                    (Fragment) super.instantiateItem(container, position);
            // Records the fragment so refreshPager can reach the page shown at the current
            // position.
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container,
                                int position,
                                Object object) {
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
