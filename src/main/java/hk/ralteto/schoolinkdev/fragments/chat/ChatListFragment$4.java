package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * After contacts load, the list is refreshed whether the request succeeded or failed.
 */
class ChatListFragment$4 implements AppManager.CompletionCallback {
    public final ChatListFragment owner;

    public ChatListFragment$4(final ChatListFragment owner) {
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
