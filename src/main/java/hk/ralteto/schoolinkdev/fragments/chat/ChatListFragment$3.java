package hk.ralteto.schoolinkdev.fragments.chat;

import androidx.appcompat.widget.SearchView;

/**
 * Every keystroke and every submit filters the list with the current text.
 */
class ChatListFragment$3 implements SearchView.OnQueryTextListener {
    public final ChatListFragment owner;
    public final SearchView searchView;

    public ChatListFragment$3(final ChatListFragment owner, final SearchView searchView) {
        this.owner = owner;
        this.searchView = searchView;
    }

    @Override
    public final boolean onQueryTextChange(final String newText) {
        this.owner.searchQuery = newText;
        this.owner.reloadGroups();
        // Returning false leaves the search view's default handling in place.
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        this.owner.searchQuery = query;
        // Clearing focus on submit hides the keyboard while keeping the query text.
        this.searchView.clearFocus();
        this.owner.reloadGroups();
        return false;
    }
}
