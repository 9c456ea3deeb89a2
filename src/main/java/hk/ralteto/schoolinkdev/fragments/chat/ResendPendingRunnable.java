package hk.ralteto.schoolinkdev.fragments.chat;

import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

import java.util.List;

/**
 * Runs on the UI thread after the first fetch. It loads a page and then resends anything still
 * pending.
 */
class ResendPendingRunnable implements Runnable {
    private final ChatMessageFragment fragment;

    public ResendPendingRunnable(ChatMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // loadMoreMessages moves the page offset past the page it loads.
        fragment.messageAdapter.loadMoreMessages();
        fragment.recyclerView.scrollToPosition(0);
        if(fragment.messageAdapter.pendingMessages.size() > 0 && ChatMessageFragment.getApplication(fragment).isNetworkAvailable()) {
            List<LocalChatMessages> pendingMessages = fragment.messageAdapter.pendingMessages;
            //resend the messages in reverse order to keep the messages order same
            for (int i = pendingMessages.size() - 1; i >= 0; i--) {
                final LocalChatMessages message = (LocalChatMessages) pendingMessages.get(i);
                //resend the message
                ChatManager.sendChatMessage(fragment.getContext(), message, new MessageSendCallback(fragment, message));
            }
        }
    }
}
