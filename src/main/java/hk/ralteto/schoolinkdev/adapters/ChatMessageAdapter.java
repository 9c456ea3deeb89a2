package hk.ralteto.schoolinkdev.adapters;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.messages.ChatPhotoViewFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;

import java.util.List;

/**
 * A conversation, newest first (the list is laid out reversed): the messages not yet sent, then
 * the stored ones, which loadMoreMessages extends a page at a time from pageOffset. The user's own
 * messages sit on the right. An image attachment opens full size, a file through the activity.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {
    /** Told of taps on a message row, when set. */
    public View.OnClickListener listener;
    /** How many stored messages are loaded, so where the next page starts. */
    public int pageOffset;
    public boolean isLoading;
    public ImageLoader imageLoader;
    public BaseActionBarActivity activity;
    public ChatGroups chatGroup;
    public List<ChatMessages> messages;
    public List<LocalChatMessages> pendingMessages;
    public AppUser currentUser;
    public DisplayImageOptions displayOptions;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout row;
        public final TextView senderName;
        public final TextView messageText;
        public final ImageView messageImage;
        public final TextView messageTime;

        public ViewHolder(View view) {
            super(view);
            row = (LinearLayout) view;
            senderName = view.findViewById(R.id.senderName);
            messageText = view.findViewById(R.id.messageText);
            messageImage = view.findViewById(R.id.messageImage);
            messageTime = view.findViewById(R.id.messageTime);
        }
    }

    /**
     * Shows a page more of the stored messages and moves pageOffset past it. The pages are read
     * again from the newest, so messages stored since they were shown (fetched, sent or received)
     * take their places and none shows twice. Not while a message is being sent: its stored copy
     * could be read back before MessageSendCallback adds it.
     */
    public void loadMoreMessages() {
        // A deliveryStatus of 1 means a message is being sent; nothing is loaded or changed then.
        for (LocalChatMessages pending : pendingMessages) {
            if (pending.deliveryStatus == 1) {
                return;
            }
        }
        // Every page up to the new offset is read again. With page size P, going from 2P to 3P
        // reads offsets 0, P and 2P.
        pageOffset += ChatMessages.PAGE_SIZE;
        messages.clear();
        for (int offset = 0; offset < pageOffset; offset += ChatMessages.PAGE_SIZE) {
            messages.addAll(ChatMessages.getGroupMessagesPaging(chatGroup.groupID, offset));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Pending messages take the first rows, and the stored ones follow.
        return pendingMessages.size() + messages.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are recycled, so the attachment listeners are cleared and set again only for
        // rows that have a file.
        holder.row.setOnClickListener(listener);
        holder.messageImage.setOnClickListener(null);
        holder.messageText.setOnClickListener(null);
        if (position < pendingMessages.size()) {
            LocalChatMessages pending = pendingMessages.get(position);
            // Pending rows are always the user's own and have no sender. They show their status,
            // or "sending", in place of the time.
            bind(holder, true, "", pending.content, pending.attachmentName,
                    pending.statusText != null ? pending.statusText : activity.getString(R.string.chat_sending));
            holder.messageImage.setVisibility(View.GONE);
            return;
        }
        // Stored rows come after the pending ones, so the index is shifted by their count.
        ChatMessages message = messages.get(position - pendingMessages.size());
        boolean hasFile = message.attachmentPath != null && !message.attachmentPath.isEmpty();
        // Without an attachmentName, the name is the last path segment: "chat/12/photo.JPG" gives
        // "photo.JPG".
        String name = message.attachmentName != null && !message.attachmentName.isEmpty() ? message.attachmentName
                : hasFile ? message.attachmentPath.substring(message.attachmentPath.lastIndexOf('/') + 1) : "";
        // String.valueOf turns a null type into "null" rather than throwing. The lower-casing lets
        // "photo.JPG" match.
        boolean isImage = hasFile && (String.valueOf(message.attachmentType).startsWith("image")
                || name.toLowerCase().matches(".*\\.(jpe?g|png|gif)$"));
        // Images show as a picture, so no file name goes under their text.
        bind(holder, message.userID == currentUser.userID, message.getSenderName(), message.content, isImage ? "" : name, message.createTime);
        holder.messageImage.setVisibility(isImage ? View.VISIBLE : View.GONE);
        if (hasFile) {
            final String url = CloudFrontHelper.getCloudFrontUrl(activity, message.attachmentPath);
            final String fileName = name;
            if (isImage) {
                // The full image stands in when there is no thumbnail.
                String thumb = message.attachmentThumbPath != null && !message.attachmentThumbPath.isEmpty()
                        ? CloudFrontHelper.getCloudFrontUrl(activity, message.attachmentThumbPath) : url;
                imageLoader.displayImage(thumb, holder.messageImage, displayOptions);
                holder.messageImage.setOnClickListener(v -> {
                    Bundle args = new Bundle();
                    args.putString("imageUri", url);
                    args.putString("imageName", fileName);
                    ChatPhotoViewFragment fragment = new ChatPhotoViewFragment();
                    fragment.setArguments(args);
                    activity.pushContent(fragment);
                });
            } else {
                // File taps assume the activity is a MainActivity; any other activity fails the
                // cast.
                holder.messageText.setOnClickListener(v -> ((MainActivity) activity).openFile(url, fileName, false));
            }
        }
    }

    /** Fills a row; fileName, when not empty, is shown under the text. */
    private void bind(ViewHolder holder, boolean mine, String sender, String content, String fileName, String time) {
        holder.row.setGravity(mine ? Gravity.END : Gravity.START);
        holder.senderName.setText(sender);
        // The sender's name is shown only on others' messages.
        holder.senderName.setVisibility(mine ? View.GONE : View.VISIBLE);
        String text = content != null ? content : "";
        if (fileName != null && !fileName.isEmpty()) {
            text = text.isEmpty() ? fileName : text + "\n" + fileName;
        }
        holder.messageText.setText(text);
        // A row with neither text nor a file name hides the text view.
        holder.messageText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        holder.messageTime.setText(time);
    }
}
