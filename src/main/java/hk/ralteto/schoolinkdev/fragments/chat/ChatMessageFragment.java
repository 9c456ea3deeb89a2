/*
 * Shows one chat group's conversation, sends new text or attachment messages, resends queued local
 * messages, and marks incoming messages read. onCreate reads the group from the arguments and
 * loads the default user, then either fetches from the server (when opened from a notification) or
 * marks the locally stored unread messages read. The view is bound in onViewCreated, and
 * SetupAdapterRunnable builds the adapter from local storage. The adapter keeps two lists,
 * confirmed messages and pending local ones, both with the newest at index 0. A send goes into
 * pending first, and MessageSendCallback moves it into messages once the server creates it.
 * onResume and onPause pair the receiver registration and the ChatService start and stop.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.emoji.widget.EmojiEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.adapters.ChatMessageAdapter;
import hk.ralteto.schoolinkdev.base.BaseRecyclerViewFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.push.ChatService;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageFragment extends BaseRecyclerViewFragment implements View.OnClickListener {

    /**
     * These views stay null until onViewCreated binds them, so any code that touches them must run
     * after the view exists.
     */
    public ImageView        profileImage;
    public EmojiEditText    messageField;
    public ImageView        attachButton;
    public ImageView        sendButton;
    public ImageView        attachedImage;
    public TextView         attachedName;
    //chat group object thats in use
    public ChatGroups       chatGroup;
    //appuser object currently in use
    public AppUser          currentUser;

    /**
     * Replaced as a whole each time SetupAdapterRunnable runs, so callbacks must read this field
     * when they fire instead of keeping an older reference; it is null until the first setup.
     */
    public ChatMessageAdapter messageAdapter;

    /**
     * Options for the user's profile picture only; the adapter builds its own options for the
     * message rows.
     */
    public DisplayImageOptions displayOptions;
    /**
     * Null means nothing is attached; onClick relies on this to skip empty sends. It is set by
     * onGetImage or onFilesChosen and cleared after each send.
     */
    public String attachedPath = null;
    public final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set in onPause and cleared in onResume, so only a resume that follows a pause refetches
     * messages; the first load is triggered from onCreate and onActivityCreated.
     */
    public boolean resumedFromPause = false;
    //when new messages come in or the connectivity changes
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("hk.schoolink.chat.service.action")){
                //new messages coming in from chat service
                ChatMessages newMessage = (ChatMessages)intent.getSerializableExtra("chatMessage");
                // The user's own messages are skipped because MessageSendCallback already adds the
                // server copy of each message this screen sends.
                if(newMessage.userID != currentUser.userID) {
                    //add the message to the adapter
                    messageAdapter.messages.add(0, newMessage);
                    messageAdapter.notifyDataSetChanged();
                    // Only the single arriving message is reported as read, so it needs no refetch
                    // of the unread list.
                    ArrayList<Integer> messageIDs = new ArrayList<Integer>();
                    messageIDs.add(newMessage.messageID);
                    markMessagesRead(messageIDs);
                }
            }
            else if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
                //when the network becomes available, all pending messages will need to be resent
                if(getApplication(ChatMessageFragment.this).isNetworkAvailable() && messageAdapter.pendingMessages.size() > 0){
                    List<LocalChatMessages> pendingMessages = messageAdapter.pendingMessages;
                    for(int i = 0; i < pendingMessages.size(); i++){
                        LocalChatMessages message = pendingMessages.get(i);
                        ChatManager.sendChatMessage(getContext(), message, new MessageSendCallback(ChatMessageFragment.this, message));
                    }
                }
            }
        }
    };

    private final BroadcastReceiver onNewChatMessage = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; state comes
     * from the arguments in onCreate.
     */
    public ChatMessageFragment() {

    }

    //marks the current set of messages as read for the selected chat group
    public void markMessagesRead(final List<Integer> messageIDs){
        if(messageIDs.size() == 0){
            return;
        }
        //send a request via api to mark these messages as read
        ChatManager.updateChatGroupStatus(currentUser.userID, chatGroup.groupID, messageIDs, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                //mark messages read in sqlite as well
                ChatMessages.markAllRead(messageIDs);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //fetch the messages of this chat group
        ChatManager.getGroupChatMessages(currentUser.userID, chatGroup.groupID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                //reload the adapter and try to resend the pending messages
                runOnUiThread(new ResendPendingRunnable(ChatMessageFragment.this));
            }

            @Override
            public void onFailure() {
                runOnUiThread(new ResendPendingRunnable(ChatMessageFragment.this));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.sendButton){
            //an empty text box without attachment is not sent
            if (messageField.getText().toString().isEmpty() && attachedPath == null) {
                return;
            } else {
                //disable button until this finishes
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.5f);
                //create a LocalChatMessage object to send to server
                final LocalChatMessages newMessage =
                LocalChatMessages.createMessage(currentUser.userID, currentUser.getName(), chatGroup.groupID,
                        messageField.getText().toString(), attachedPath, attachedName.getText().toString(), getString(R.string.chat_sending));
                //add to front of list
                messageAdapter.pendingMessages.add(0, newMessage);
                messageAdapter.notifyDataSetChanged();
                // Clearing attachedPath together with the text means a second tap on send with
                // nothing typed returns early instead of resending the same attachment.
                messageField.setText("");
                attachedImage.setImageBitmap(null);
                attachedImage.setVisibility(View.GONE);

                attachedName.setText("");
                attachedName.setVisibility(View.GONE);
                attachedPath = null;
                //re-enable the button now
                sendButton.setEnabled(true);
                sendButton.setAlpha(1.0f);
                //send the message and implement callback once the result comes back. (success: remove pending message, add finished message to adapter)
                ChatManager.sendChatMessage(getContext(), newMessage, new MessageSendCallback(ChatMessageFragment.this, newMessage));
            }
        } else if (v.getId() == R.id.attachButton) {
            showChoosePictureDialog();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view exists, so the base class can apply it when the list is built;
        // combined with inserting at index 0, it keeps the newest message at position 0.
        reverseLayout = true;

        // The arguments must include a serialized chatGroup; every later lifecycle method
        // dereferences chatGroup.
        Bundle data = getArguments();
        //get the current chat group
        chatGroup = (ChatGroups)data.getSerializable("chatGroup");
        //get the current app user in use
        currentUser = AppUser.getDefaultUser();

        // The placeholder shows while loading and when the URI is empty.
        // resetViewBeforeLoading(false) keeps the current picture during a reload, and results are
        // cached in memory and on disk.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageForEmptyUri(R.drawable.default_profile);
        builder.showImageOnLoading(R.drawable.default_profile);
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        displayOptions = builder.build();

        // From a notification, local data may be stale, so messages are fetched first.
        // ReloadMessagesCallback then marks unread messages read and rebuilds the adapter, whether
        // the fetch succeeds or fails.
        if(data.containsKey("openFromNotification") && data.getBoolean("openFromNotification")){
            //if the user opened this message by clicking on a push notification
            ChatManager.getGroupChatMessages(currentUser.userID, chatGroup.groupID, new ReloadMessagesCallback(this));
        }
        else {
            //user opened this message from the list of chat messages, no need to refresh list
            markMessagesRead(ChatMessages.getUnreadMessageIDs(chatGroup.groupID));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only group admins get the edit menu item, so onOptionsItemSelected can only receive
        // edit_chat_group for them.
        if(chatGroup.isAdmin(currentUser.userID)){
            inflater.inflate(R.menu.chat_message, menu);
            MenuItem editGroup = menu.findItem(R.id.edit_chat_group);
            Drawable drawable = editGroup.getIcon();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates here; views are bound in onViewCreated after super.onViewCreated, which
        // supplies the recyclerView and layoutManager used below.
        View rootView = inflater.inflate(R.layout.fragment_chat_message, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        profileImage = (ImageView)view.findViewById(R.id.profileImage);
        messageField = (EmojiEditText) view.findViewById(R.id.messageField);
        attachButton = (ImageView) view.findViewById(R.id.attachButton);
        sendButton = (ImageView) view.findViewById(R.id.sendButton);
        attachedImage = (ImageView) view.findViewById(R.id.attachedImage);
        attachedName = (TextView) view.findViewById(R.id.attachedName);



        //add the tint to attach button
        Drawable drawable = attachButton.getDrawable();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, UIHelpers.getArrowColor(getActivity()));
        attachButton.setImageDrawable(drawable);
        attachButton.setOnClickListener(this);

        //add the tint to send button
        drawable = sendButton.getDrawable();
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, UIHelpers.getArrowColor(getActivity()));
        sendButton.setImageDrawable(drawable);
        sendButton.setOnClickListener(this);

        //when the edit text gets focus, scroll the recyclerview to the top
        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });

        // A null or empty userPic shows the default picture; otherwise the stored key is turned
        // into a CloudFront URL and loaded with the cached options above.
        if(currentUser.userPic != null && !currentUser.userPic.isEmpty()) {
            String imageUrl = CloudFrontHelper.getCloudFrontUrl(getActivity(), currentUser.userPic);
            imageLoader.displayImage(imageUrl, profileImage, displayOptions);
        }
        else{
            profileImage.setImageResource(R.drawable.default_profile);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                //check if its at the end of the scroll view
                if((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && !messageAdapter.isLoading){
                    //user reached the end of the recyclerview list. Load more results into the adapter
                    messageAdapter.isLoading = true;
                    // Posting runs the load after the current scroll callback returns; isLoading
                    // stays true until the posted load finishes.
                    ChatMessageFragment.this.recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            messageAdapter.loadMoreMessages();
                            messageAdapter.isLoading = false;
                        }
                    });
                }
            }
        });

        // Builds the adapter from local storage right away, so stored messages appear before any
        // server fetch completes.
        runOnUiThread(new SetupAdapterRunnable(this));
    }

    //send the user to ModifyChatGroupFragment
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemID = item.getItemId();
        if(itemID == R.id.edit_chat_group){
            //go to the modify chat group fragment once the user clicks the "edit" button
            ModifyChatGroupFragment modifyChatGroup = new ModifyChatGroupFragment();
            Bundle data = new Bundle();
            // Without a group, ModifyChatGroupFragment receives empty arguments.
            if(chatGroup != null) {
                data.putSerializable("chatGroup", chatGroup);
            }
            modifyChatGroup.setArguments(data);

            pushFragment(modifyChatGroup);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because onPause removes the options menu and this screen hides the
        // tab bar while it is shown.
        setTitleClickable(chatGroup);
        hideTab();
        setHasOptionsMenu(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction("hk.schoolink.chat.service.action");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered on each resume and unregistered on each pause, so the receiver is never
        // active twice.
        registerPackageReceiver(connectivityReceiver, filter);

        //start the message service
        Intent chatService = new Intent(getContext(), ChatService.class);
        // The group is passed to ChatService so it can deliver broadcasts for this conversation;
        // onPause stops the service with a matching intent.
        chatService.putExtra("chatGroup", chatGroup);
        getActivity().startService(chatService);

        if(resumedFromPause){
            //if it resumes from pause, that would mean there are possibly new messages
            //fetch new messages and reload the adapter
            ChatManager.getGroupChatMessages(currentUser.userID, chatGroup.groupID, new ReloadMessagesCallback(this));
        }
        // Cleared after the check, so only the next pause can trigger another refetch.
        resumedFromPause = false;
        showWatermark(AppSetting.WATERMARK_CHAT_MESSAGE);
    }

    @Override
    public void onPause() {
        super.onPause();
        setHasOptionsMenu(false);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered
        // with that context; that case is swallowed so the rest of the pause still runs.
        try {
            getActivity().unregisterReceiver(connectivityReceiver);
        } catch(IllegalArgumentException iae) {
            //ignore error
        }
        //stop the chat service when this fragment pauses
        Intent intent = new Intent(getContext(), ChatService.class);
        intent.putExtra("chatGroup", chatGroup);
        getActivity().stopService(intent);

        // Hides the soft keyboard only when the message field holds focus, so it does not stay
        // open over the next screen.
        if (messageField.isFocused()) {
            InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        }
        //the next resume comes after a pause, so the messages get reloaded
        resumedFromPause = true;
    }

    @Override
    public void showChoosePictureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.chat_attachment_type).setItems(new String[]{getString(R.string.choose_file), getString(R.string.choose_image_camera), getString(R.string.choose_image_gallery)},
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The index matches the position in the items array: 0 picks any file, 1 the
                // camera and 2 the gallery.
                switch (which){
                    case 0:
                        pickFile();
                        break;
                    case 1:
                        pickCameraImage();
                        break;
                    case 2:
                        pickImage();
                        break;
                }

            }
        });
        builder.show();
    }

    @Override
    public void onGetImage(String path) {
        attachedPath = path;
        attachedImage.setVisibility(View.VISIBLE);
        String filePath = "file://" + attachedPath;
        imageLoader.displayImage(filePath, new ImageViewAware(attachedImage), null, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                System.out.println("the image fails: ");
                System.out.println(failReason.getType());
                System.out.println(failReason.getCause());
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                System.out.println("it completed loaded");
            }
        });
    }

    @Override
    public void onFilesChosen(List list) {
        // Only the first chosen file is used; an empty list changes nothing.
        if(list.size() > 0) {
            ChosenFile filePath = (ChosenFile) list.get(0);
            //if the file chosen is a picture, we will treat it as picture
            String mimeType = filePath.getMimeType();
            // Example: "image/jpeg" or "image/png" takes the image path, while "image/webp",
            // "application/pdf" or a null type is attached as a file showing ic_file and its
            // display name.
            if (mimeType != null && mimeType.startsWith("image") && (mimeType.contains("jpg") || mimeType.contains("jpeg") ||
                    mimeType.contains("png") || mimeType.contains("gif"))) {
                onGetImage(filePath.getOriginalPath());
            } else {
                //if it is file
                attachedPath = filePath.getOriginalPath();
                attachedImage.setVisibility(View.VISIBLE);
                attachedName.setVisibility(View.VISIBLE);
                attachedName.setText(filePath.getDisplayName());
                attachedImage.setImageResource(R.drawable.ic_file);
            }
        }
    }

    /**
     * Static accessor for the base class's application field, used by the receiver and by
     * ResendPendingRunnable to check network availability.
     */
    public static SchooLinkApplication getApplication(ChatMessageFragment fragment) {
        return fragment.application;
    }
}
