package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.adapters.ChatGroupListAdapter;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;

/**
 * Rebuilds the adapter's groups from the cache using the current search text, then refreshes the
 * list and the tab badges.
 */
class ChatListFragment$7 implements Runnable {
    public final ChatListFragment owner;

    public ChatListFragment$7(final ChatListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ChatGroupListAdapter adapter = this.owner.adapter;
        String searchQuery = this.owner.searchQuery;
        // filter by the search text when there is one, else show every group
        adapter.groups = searchQuery != null && !searchQuery.isEmpty() ? ChatGroups.getAllGroups(searchQuery) : ChatGroups.getAllGroups();
        adapter.notifyDataSetChanged();
        // Badges are refreshed on every reload, so unread counts follow each push and each fetch.
        UIHelpers.updateTabBadges(this.owner.getActivity());
    }
}
