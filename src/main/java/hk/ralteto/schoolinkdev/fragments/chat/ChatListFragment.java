/*
 * Shows the signed-in user's chat groups in a searchable list and lets the user open a group or
 * start a new one. onActivityCreated fills the adapter with the stored groups and then asks
 * ChatManager for contacts, groups and messages. Every path that can change the data calls
 * reloadGroups: each fetch callback (success or failure), the push broadcast, and each search edit
 * or collapse. reloadGroups posts a ReloadGroupsRunnable, which rereads the stored groups filtered
 * by the shared searchQuery field and refreshes the tab badges. The push receiver is registered in
 * onResume and unregistered in onPause.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.ChatGroupListAdapter;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.Arrays;
import java.util.List;

public class ChatListFragment extends BaseListFragment {

    public AppUser user;
    /**
     * Its groups list is replaced on every reload, and onListItemClick indexes into it, so a
     * clicked position always refers to the list as last shown, filtered or not.
     */
    public ChatGroupListAdapter adapter;
    /**
     * Current search text, written by the search listeners and read by the reload runnable; null
     * or empty means no filter. It stays on the fragment, so onCreateOptionsMenu can restore the
     * search when the menu is rebuilt.
     */
    public String searchQuery;

    /**
     * Receives the push notification broadcast
     */
    public final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only this action causes a reload; it is the same action string used for the
            // IntentFilter in onResume.
            if (intent.getAction().equals("hk.schoolink.chat.push.action")) {
                reloadGroups();
            }
        }
    };

    /**
     * Loads the cached groups to refresh the list content
     */
    public final void reloadGroups() {

        // The reload is posted through runOnUiThread so that fetch callbacks and the broadcast
        // receiver can call this from any thread, while the adapter change and
        // notifyDataSetChanged still happen on the main thread.
        runOnUiThread(new ReloadGroupsRunnable(this));
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = AppUser.getDefaultUser();
        FragmentActivity activity = getActivity();
        ChatGroupListAdapter adapter = new ChatGroupListAdapter();
        adapter.imageLoader = ImageLoader.getInstance();
        adapter.activity = activity;
        adapter.groups = ChatGroups.getAllGroups();
        // Empty image URIs fall back to the default profile picture. Each row's image is cleared
        // before loading, so a reused row does not briefly show the previous group's picture.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.default_profile);
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        adapter.displayOptions = builder.build();
        this.adapter = adapter;
        setListAdapter(adapter);
        // Shows the stored groups at once, before any of the fetches below complete.
        reloadGroups();

        // The three fetches run independently. Every callback reloads on failure as well as
        // success, so the list always ends up showing whatever is stored locally.
        ChatManager.getChatContacts(user.userID, new ContactsLoadedCallback(this));
        ChatManager.getChatGroups(user.userID, new GroupsLoadedCallback(this));
        ChatManager.getChatMessages(user.userID, new MessagesLoadedCallback(this));
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The chat user record for the signed-in user supplies the isAdmin flag below; it is null
        // when no matching chat user is found.
        ChatUsers user = ChatUsers.findUser(this.user.userID);
        inflater.inflate(R.menu.chat_list, menu);

        final MenuItem addItem = menu.findItem(R.id.add_chat_group);
        final MenuItem searchItem = menu.findItem(R.id.message_search);

        // Both icons are tinted to the action bar text colour so they match the title.
        DrawableCompat.setTint(addItem.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        DrawableCompat.setTint(searchItem.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        // The add button shows for chat admins or when the settings allow anyone to create groups;
        // if the current user is not a known chat user, only the setting counts, and no settings
        // stored count as not allowed.
        if ((user != null && user.isAdmin) || (CurrentSettings.get() != null && CurrentSettings.get().allowCreateGroup)) {
            addItem.setVisible(true);
        } else {
            addItem.setVisible(false);
        }

        // Collapsing the search clears the query and reloads the full, unfiltered list.
        searchItem.setOnActionExpandListener(new SearchCollapseListener(this));

        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchQueryListener(this, searchView));

        SearchView.SearchAutoComplete search = (SearchView.SearchAutoComplete) searchView.findViewById(com.quemb.qmbform.R.id.search_src_text);
        // A failure to set the colours is logged and skipped, so the cursor setup below still
        // runs.
        try {
            search.setHintTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_hintcolor));
            search.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        search.setCursorVisible(true);

        // When a query survived a menu rebuild, the search view is reopened with that text.
        // Passing true also submits it, which runs onQueryTextSubmit: it clears focus and reloads
        // with the same filter.
        if (searchQuery != null && searchQuery.length() > 0) {
            searchItem.expandActionView();
            searchView.setQuery(searchQuery, true);
        }
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Bundle bundle = new Bundle();
        // Position indexes the adapter's current groups, which is the filtered list if a search is
        // active.
        ChatGroups selectedGroup = (ChatGroups) adapter.groups.get(position);
        bundle.putSerializable("chatGroup", selectedGroup);
        Fragment fragment = new ChatMessageFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // The add button opens ModifyChatGroupFragment with an empty argument bundle.
        if (item.getItemId() == R.id.add_chat_group) {

            int defaultValue = ModifyChatGroupFragment.DEFAULT_VALUE;
            Bundle bundle = new Bundle();
            Fragment fragment = new ModifyChatGroupFragment();
            fragment.setArguments(bundle);
            pushFragment(fragment);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // The options menu is turned off while paused; onResume turns it back on.
        setHasOptionsMenu(false);

        try {
            // unregisterUnregisterReceiver throws IllegalArgumentException when the receiver is
            // not registered, so a pause without a matching registration does not crash.
            getActivity().unregisterReceiver(pushReceiver);
        } catch (IllegalArgumentException ex) {
            // ignore
        }

        // The tab bar is hidden on pause and shown again in onResume, but only when this list is
        // the default landing page.
        if (CurrentSettings.get() != null) {
            if (CurrentSettings.get().isDefaultLandingPage() && getActivity() != null) {
                ((BaseActionBarActivity) getActivity()).hideTab();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The title depends on the app's package name: one package shows the
        // circulars-and-messages title, every other package shows the chat messages title.
        if (getContext().getPackageName().equals("hk.mobilink.princejewellerywatch")) setTitleRes(R.string.menu_circular_and_messages);
        else setTitleRes(R.string.menu_chat_messages);

        setHasOptionsMenu(true);
        IntentFilter filter = new IntentFilter("hk.schoolink.chat.push.action");
        ((BaseActivity) getActivity()).registerPackageReceiver(pushReceiver, filter);

        if (CurrentSettings.get() != null && CurrentSettings.get().isDefaultLandingPage() && getActivity() != null) {
            ((BaseActionBarActivity) getActivity()).showTab();
        }

        // Watermarks are drawn only when all three hold: the setting is enabled, a default user
        // exists, and the comma-separated location setting contains the chat list entry. For
        // example, a location value of "x,y" becomes the list [x, y].
        if (AppSetting.defaultSetting().showWatermarkInApp) {
            AppUser user = AppUser.getDefaultUser();
            if (user != null) {
                String uppercaseName = user.username.toUpperCase();
                List<String> locations = Arrays.asList(AppSetting.defaultSetting().watermarkLocation.split(","));
                if (locations.contains(AppSetting.WATERMARK_CHAT_LIST)) {
                    // Five bands placed at position ratios rising from 0.25 by 0.15 each time, which
                    // gives 0.25, 0.40, 0.55, 0.70 and 0.85.
                    for (int i = 0; i < 5; i++) {
                        ScreenWatermark shadowWatermark = new ScreenWatermark(getActivity());
                        shadowWatermark.setPositionRatio(0.25f + (i * 0.15f));
                        // Colour is grey at alpha 40 out of 255, which makes the text faint.
                        shadowWatermark.textColor = Color.argb(40, 128, 128, 128);
                        shadowWatermark.textSize = 22;
                        // The band text is the uppercased username repeated five times with single
                        // spaces between, so the user "amy" gives "AMY AMY AMY AMY AMY".
                        int count = 5;
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < count; j++) {
                            if (j > 0) sb.append(" ");
                            sb.append(uppercaseName);
                        }
                        shadowWatermark.text = sb.toString();
                        shadowWatermark.gravity = 49;
                        shadowWatermark.rotation = 30.0f;
                        // Each band is added to watermarks before it is shown.
                        watermarks.add(shadowWatermark);
                        shadowWatermark.show();
                    }
                }
            }
        }
    }

    /**
     * Both handlers return true, so the search item is always allowed to expand and to collapse.
     */
    static class SearchCollapseListener implements MenuItem.OnActionExpandListener {
        public final ChatListFragment owner;

        public SearchCollapseListener(final ChatListFragment owner) {
            this.owner = owner;
        }

        @Override
        public final boolean onMenuItemActionCollapse(final MenuItem item) {
            this.owner.searchQuery = null;
            this.owner.reloadGroups();
            return true;
        }

        @Override
        public final boolean onMenuItemActionExpand(final MenuItem item) {
            return true;
        }
    }

    /**
     * Both handlers store the text in the fragment and reload, so filtering is live as the user
     * types. Both return false, so the SearchView's default handling still runs.
     */
    static class SearchQueryListener implements SearchView.OnQueryTextListener {
        public final ChatListFragment owner;
        public final SearchView searchView;

        public SearchQueryListener(final ChatListFragment owner, final SearchView searchView) {
            this.owner = owner;
            this.searchView = searchView;
        }

        @Override
        public final boolean onQueryTextChange(final String newText) {
            this.owner.searchQuery = newText;
            this.owner.reloadGroups();
            return false;
        }

        @Override
        public final boolean onQueryTextSubmit(final String query) {
            this.owner.searchQuery = query;
            // Submitting also takes focus off the search field, unlike plain typing.
            this.searchView.clearFocus();
            this.owner.reloadGroups();
            return false;
        }
    }

    /**
     * Completion of the contacts fetch. Success and failure are handled the same way: the list is
     * reloaded from what is stored.
     */
    static class ContactsLoadedCallback implements AppManager.CompletionCallback {
        public final ChatListFragment owner;

        public ContactsLoadedCallback(final ChatListFragment owner) {
            this.owner = owner;
        }

        @Override
        public final void onSuccess() {
            this.owner.reloadGroups();
        }

        @Override
        public final void onFailure() {
            this.owner.reloadGroups();
        }
    }

    /**
     * Completion of the groups fetch. Both outcomes reload the list.
     */
    static class GroupsLoadedCallback implements AppManager.CompletionCallback {
        public final ChatListFragment owner;

        public GroupsLoadedCallback(final ChatListFragment owner) {
            this.owner = owner;
        }

        @Override
        public final void onSuccess() {
            this.owner.reloadGroups();
        }

        @Override
        public final void onFailure() {
            this.owner.reloadGroups();
        }

    }

    /**
     * Completion of the messages fetch. Both outcomes reload, so updated group data from the new
     * messages reaches the list.
     */
    static class MessagesLoadedCallback implements AppManager.CompletionCallback {
        public final ChatListFragment owner;

        public MessagesLoadedCallback(final ChatListFragment owner) {
            this.owner = owner;
        }

        @Override
        public final void onSuccess() {
            this.owner.reloadGroups();
        }

        @Override
        public final void onFailure() {
            this.owner.reloadGroups();
        }

    }

    /**
     * Runs on the UI thread via reloadGroups. It reads the adapter and searchQuery from the
     * fragment when it runs, not when it is posted, so it always uses the latest query.
     */
    static class ReloadGroupsRunnable implements Runnable {
        public final ChatListFragment owner;

        public ReloadGroupsRunnable(final ChatListFragment owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            ChatGroupListAdapter adapter = this.owner.adapter;
            String searchQuery = this.owner.searchQuery;
            // filter by the search text when there is one, else show every group
            adapter.groups = searchQuery != null && !searchQuery.isEmpty() ? ChatGroups.getAllGroups(searchQuery) : ChatGroups.getAllGroups();
            adapter.notifyDataSetChanged();
            // Badges are refreshed after every reload, so they follow the same push and fetch
            // events as the list.
            UIHelpers.updateTabBadges(this.owner.getActivity());
        }
    }
}
