package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;

/**
 * Used after a refetch. Success and failure both mark unread messages as read and rebuild the
 * adapter from local storage.
 */
class ReloadMessagesCallback implements AppManager.CompletionCallback {
    private final ChatMessageFragment fragment;

    public ReloadMessagesCallback(ChatMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        //re-create and reload the entire adapter to see the new updates
        //we should mark messages read for group returned, straight from server
        fragment.markMessagesRead(ChatMessages.getUnreadMessageIDs(fragment.chatGroup.groupID));
        fragment.runOnUiThread(new SetupAdapterRunnable(fragment));
    }

    @Override
    public void onFailure() {
        //mark messages read from the current sqlite database (web request might've failed)
        fragment.markMessagesRead(ChatMessages.getUnreadMessageIDs(fragment.chatGroup.groupID));
        fragment.runOnUiThread(new SetupAdapterRunnable(fragment));
    }
}
