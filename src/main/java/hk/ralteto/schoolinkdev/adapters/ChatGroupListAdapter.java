package hk.ralteto.schoolinkdev.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;

import java.util.List;

/**
 * The chat group list: each group's picture (displayOptions give the stand-in for none), its name
 * and its unread count while there is one. Position i shows groups.get(i).
 */
public class ChatGroupListAdapter extends BaseAdapter {
    public ImageLoader imageLoader;
    public FragmentActivity activity;
    /**
     * A raw list of ChatGroups, cast in getView. These fields are set by the caller before the
     * list is shown.
     */
    public List groups;
    public DisplayImageOptions displayOptions;

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_chat_group, parent, false);
        }
        ChatGroups group = (ChatGroups) groups.get(position);
        ((TextView) convertView.findViewById(R.id.groupName)).setText(group.groupName);
        TextView unread = convertView.findViewById(R.id.unreadCount);
        unread.setText(Integer.toString(group.unreadCount));
        // The unread count is hidden at 0.
        unread.setVisibility(group.unreadCount > 0 ? View.VISIBLE : View.GONE);
        // A null URL, rather than skipping the call, replaces a recycled row's picture with
        // displayOptions' one for no image.
        String image = group.groupImage == null || group.groupImage.isEmpty() ? null : CloudFrontHelper.getCloudFrontUrl(activity, group.groupImage);
        imageLoader.displayImage(image, (ImageView) convertView.findViewById(R.id.groupImage), displayOptions);
        return convertView;
    }
}
