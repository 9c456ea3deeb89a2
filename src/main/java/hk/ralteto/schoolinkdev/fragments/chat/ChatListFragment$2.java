package hk.ralteto.schoolinkdev.fragments.chat;

import android.view.MenuItem;

/**
 * Closing the search clears the query, so the full list comes back.
 */
class ChatListFragment$2 implements MenuItem.OnActionExpandListener {
    public final ChatListFragment owner;

    public ChatListFragment$2(final ChatListFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemActionCollapse(final MenuItem item) {
        // Clearing the query before reloading is what makes the reload show every group again.
        this.owner.searchQuery = null;
        this.owner.reloadGroups();
        return true;
    }

    @Override
    public final boolean onMenuItemActionExpand(final MenuItem item) {
        return true;
    }
}
