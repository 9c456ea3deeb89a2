package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

//This callback is passed to ChatManager to send the message.
class MessageSendCallback implements ChatManager.CreateMessageCallback {
    private final ChatMessageFragment fragment;
    private final LocalChatMessages localMessage;

    /**
     * Holds the exact pending object so the matching entry can be removed from the list once the
     * server confirms it.
     */
    public MessageSendCallback(ChatMessageFragment fragment, LocalChatMessages localMessage) {
        this.fragment = fragment;
        this.localMessage = localMessage;
    }

    @Override
    public void onMessageCreated(final ChatMessages messages) {
        // The network callback can arrive off the main thread, so adapter changes are posted to
        // the UI thread.
        fragment.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //remove the pending message from the adapter
                fragment.messageAdapter.pendingMessages.remove(localMessage);
                fragment.messageAdapter.notifyDataSetChanged();
                //add a new chat message at the very front
                fragment.messageAdapter.messages.add(0, messages);
                fragment.messageAdapter.notifyDataSetChanged();
                // Scrolls to position 0, which is the newest message and sits at the bottom of the
                // reversed list.
                fragment.recyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    public void onFailure() {

    }

    @Override
    public void onSuccess() {

    }
}
