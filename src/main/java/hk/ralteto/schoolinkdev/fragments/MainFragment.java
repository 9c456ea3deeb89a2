package hk.ralteto.schoolinkdev.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.base.BaseUserTabFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.fragments.messages.MessageTabFragment;

/**
 * The message home: a tab of messages (MessageTabFragment) for each of the user's related users
 * and the user, each tab showing its unread count. The tabs follow the sync's changes.
 */
public class MainFragment extends BaseUserTabFragment {

    /**
     * Each sync broadcast rebuilds the tabs, so their unread counts follow the new data.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadUsers();
        }
    };

    @Override
    public Fragment onCreateFragment() {
        return new MessageTabFragment();
    }

    @Override
    public void onPreUserTab() {
    }

    @Override
    public void onUpdateUserTab(LinearLayout tabsView, View tabView, AppUser user) {
        // A user with no user type shows no count, and Messages isn't queried for it.
        int unread = user.getUserType() == null ? 0 : Messages.countAllUnreadMessage(user);
        // Only a TextView tab gets the count: "Name" with 3 unread becomes "Name (3)". Zero leaves
        // the label as it is.
        if (tabView instanceof TextView && unread > 0) {
            ((TextView) tabView).append(" (" + unread + ")");
        }
    }

    @Override
    public void onPostUserTab() {
        UIHelpers.updateTabBadges(getActivity());
    }

    @Override
    public void onResumePageItem(Fragment fragment) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so tabs reload only while the screen is shown.
        // Unregistering a receiver that isn't registered throws, so the two calls must stay
        // matched.
        registerPackageReceiver(syncReceiver, new IntentFilter(MainActivity.DATA_ACTION));
        if (tabsEnabledForCustomer()) {
            // Every resume returns to the first tab.
            showTab(0);
        }
        showWatermark(AppSetting.WATERMARK_MESSAGE_LIST);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(syncReceiver);
    }
}
