package hk.ralteto.schoolinkdev.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The home grid's items: icon, title (as the school's app setting shows them) and the unread count
 * of the item's messages, chats or API page.
 */
public class AppMenuGridAdapter extends BaseAdapter {

    public final FragmentActivity activity;
    public final LayoutInflater inflater;
    public final List<AppMenuItems> items;

    public AppMenuGridAdapter(FragmentActivity activity, LayoutInflater inflater, List<AppMenuItems> items) {
        this.activity = activity;
        this.inflater = inflater;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so every field below is set on each call. An empty background sets 0
        // (transparent) for that reason.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ui_app_menu_grid_item, parent, false);
        }
        AppMenuItems item = items.get(position);
        AppSetting setting = AppSetting.defaultSetting();
        // Customised only when a setting exists and says so. Then setting is not null wherever
        // customised is checked.
        boolean customised = setting != null && setting.appMenuType == AppSetting.APP_MENU_TYPE_CUSTOMISED;

        TextView title = convertView.findViewById(R.id.menuTitle);
        title.setText(item.getMenuTitle());
        // Without customisation the title always shows; with it, only when appMenuShowText is set.
        title.setVisibility(!customised || setting.appMenuShowText ? View.VISIBLE : View.GONE);
        if (setting != null && !TextUtils.isEmpty(setting.appMenuTextColor)) {
            title.setTextColor(UIHelpers.getColorFromString(setting.appMenuTextColor));
        }

        View container = convertView.findViewById(R.id.menuItemContainer);
        // A customised menu gives every item one background; otherwise each item uses its own
        // colour.
        String background = customised ? setting.appMenuItemBackgroundColor : item.menuBackgroundColor;
        container.setBackgroundColor(TextUtils.isEmpty(background) ? 0 : UIHelpers.getColorFromString(background));
        if (customised) {
            int padding = UIHelpers.dpToPixels(activity, setting.appMenuImagePadding);
            container.setPadding(padding, padding, padding, padding);
        }

        ImageView icon = convertView.findViewById(R.id.menuIcon);
        // menuIcon is relative to the API host.
        ImageLoader.getInstance().displayImage(APIHttpClient.getAbsoluteUrl(item.menuIcon), icon);

        int unread = unreadCount(item);
        TextView badge = convertView.findViewById(R.id.menuBadge);
        badge.setText(String.valueOf(unread));
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /** Unread messages of the item's message type for every user, unread chats, or the API page's count. */
    private static int unreadCount(AppMenuItems item) {
        switch (item.menuType) {
            case AppMenuItems.TYPE_MESSAGE_TYPE:
                List<String> userIDs = new ArrayList<>();
                for (AppUser user : AppUser.getAllUsers()) {
                    userIDs.add(Integer.toString(user.userID));
                }
                // Counts across every signed-in user, joined like "3,7". With no users it returns
                // 0 without a query.
                return userIDs.isEmpty() ? 0 : Messages.countUnreadMessage(item.menuReferenceID, TextUtils.join(",", userIDs));
            case AppMenuItems.TYPE_CHAT:
                return ChatMessages.countAllUnread();
            case AppMenuItems.TYPE_API:
                // API items show the count that came with the item.
                return item.notificationCount;
            default:
                return 0;
        }
    }
}
