package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.AppManager;

/**
 * After groups load, the list is refreshed on both outcomes so the cached groups still appear.
 */
class ChatListFragment$5 implements AppManager.CompletionCallback {
    public final ChatListFragment owner;

    public ChatListFragment$5(final ChatListFragment owner) {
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
