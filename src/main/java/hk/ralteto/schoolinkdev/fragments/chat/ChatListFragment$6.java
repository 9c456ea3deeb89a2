package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * After messages load, the list is refreshed on both outcomes, which also updates the tab badges.
 */
class ChatListFragment$6 implements AppManager.CompletionCallback {
    public final ChatListFragment owner;

    public ChatListFragment$6(final ChatListFragment owner) {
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
