/*
 * Rebuilds the chat adapter for the fragment's group from local storage and installs it on the
 * recycler view, replacing any earlier adapter. It loads the first page of stored messages plus
 * the group's pending local messages. It runs on the UI thread from onViewCreated and from
 * ReloadMessagesCallback.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.adapters.ChatMessageAdapter;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

class SetupAdapterRunnable implements Runnable {
    private final ChatMessageFragment fragment;

    public SetupAdapterRunnable(ChatMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        BaseActionBarActivity activity = (BaseActionBarActivity)fragment.getActivity();
        AppUser currentUser = fragment.currentUser;
        ChatGroups chatGroup = fragment.chatGroup;

        //create the adapter
        ChatMessageAdapter messageAdapter = new ChatMessageAdapter();
        // Paging and loading state start fresh, so a rebuild always begins again at the first
        // page.
        messageAdapter.listener = null;
        messageAdapter.pageOffset = 0;
        messageAdapter.isLoading = false;
        messageAdapter.imageLoader = ImageLoader.getInstance();
        messageAdapter.activity = activity;
        messageAdapter.chatGroup = chatGroup;
        // Reads the first page, at offset 0, of the group's stored messages.
        messageAdapter.messages = ChatMessages.getGroupMessagesPaging(chatGroup.groupID, messageAdapter.pageOffset);
        // Pending messages are reloaded from local storage, so unsent messages survive an adapter
        // rebuild.
        messageAdapter.pendingMessages = LocalChatMessages.getGroupMessages(chatGroup.groupID);
        messageAdapter.currentUser = currentUser;

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Rows are recycled, so each image view is cleared before loading to keep it from briefly
        // showing another row's picture.
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        messageAdapter.displayOptions = builder.build();

        fragment.messageAdapter = messageAdapter;
        // Moves the offset past the page just loaded, so the next loadMoreMessages, from scrolling
        // or ResendPendingRunnable, starts at offset 30 instead of reloading the first page.
        fragment.messageAdapter.pageOffset += 30;

        fragment.recyclerView.setAdapter(fragment.messageAdapter);
    }
}
