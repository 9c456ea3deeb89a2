/*
 * Builds the tab list and the comma list of user IDs once in onActivityCreated. After that, every
 * resume, sync broadcast, tab tap and mark-all-read goes through reload, which rebuilds the tab
 * strip and replaces the messages list the adapter reads. selectedTab is an index into
 * messageTypes and is shared by reload, getSelectedType, the options menu and the tab listeners;
 * only a tab tap changes it. The receiver is registered in onResume and unregistered in onPause,
 * so broadcasts refresh the lists only while the screen is showing. Tapping a row opens one of two
 * detail fragments, chosen by the message's isFlexibleReply flag.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.base.BaseUserTabFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages the sync stored, a tab per message type with its unread count. The "MessageType"
 * argument (a home-grid item) shows that one type, for the signed-in user and the related users;
 * the "USER" argument (a page of the message home) shows that user's messages of every type the
 * user may see. Lists refresh when the sync broadcasts UPDATED_MESSAGES. A tap opens the message
 * by its statusID, a mark-all-read menu item shows where the type allows it.
 */
public class MessageTabFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Holds one TextView per message type, added by reload; its scroll parent is hidden when only
     * one type is listed.
     */
    public LinearLayout tabsView;
    public ListView listView;
    /**
     * Refilled once in onActivityCreated; its order gives the tab order and the positions that
     * selectedTab refers to.
     */
    public final List<MessageTypes> messageTypes = new ArrayList<>();
    /**
     * Index into messageTypes, changed only by a tab tap; 0 selects the first type.
     */
    public int selectedTab = 0;
    /** The users whose messages are listed, as a comma list for the queries. */
    public String userIDs;
    /**
     * Replaced rather than changed in place by reload; the adapter and onItemClick read rows from
     * it by position.
     */
    public List<Messages> messages = new ArrayList<>();
    public final MessageListAdapter adapter = new MessageListAdapter();

    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts on the same action without the UPDATED_MESSAGES extra are ignored, so
            // other data updates do not reread the lists.
            if (intent.hasExtra("UPDATED_MESSAGES")) {
                reload();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_tab, container, false);
        tabsView = view.findViewById(R.id.messageTabs);
        listView = view.findViewById(android.R.id.list);
        // The empty view replaces the list when the adapter has no rows, for example a type with
        // no messages or no type at all.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments, the default user decides the types, and every stored user's messages
        // are listed.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AppUser defaultUser = AppUser.getDefaultUser();
        AppUser user = args.containsKey("USER") ? AppUser.findUser(args.getInt("USER")) : defaultUser;
        messageTypes.clear();
        // MessageType takes precedence over USER for the tabs. It lists one type, or none for an
        // unknown ID; with none, the list stays empty and no menu is shown.
        if (args.containsKey("MessageType")) {
            MessageTypes type = MessageTypes.findMessageType(args.getInt("MessageType"));
            if (type != null) {
                messageTypes.add(type);
            }
        } else if (user.userID == defaultUser.userID) {
            messageTypes.addAll(MessageTypes.getAllMessageTypesByUserType(user.getUserType()));
        } else {
            // Another user's page lists the types the default user may see for that related user's
            // type.
            messageTypes.addAll(MessageTypes.getAllMessageTypesByRelatedUserType(defaultUser.getUserType(), user.getUserType()));
        }
        // USER narrows the query to that one ID; otherwise every stored user is joined, so users 3
        // and 7 give "3,7".
        if (args.containsKey("USER")) {
            userIDs = Integer.toString(user.userID);
        } else {
            StringBuilder ids = new StringBuilder();
            for (AppUser each : AppUser.getAllUsers()) {
                // A comma goes before every ID but the first, so the list has no leading or
                // trailing comma.
                ids.append(ids.length() > 0 ? "," : "").append(each.userID);
            }
            userIDs = ids.toString();
        }
        getView().findViewById(R.id.messageTabsScroll).setVisibility(messageTypes.size() > 1 ? View.VISIBLE : View.GONE);
        // The menu depends on getSelectedType, so it is requested only after messageTypes is
        // filled.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page of the message home keeps the home's title and watermark.
        if (getArguments() != null && getArguments().containsKey("MessageType") && !messageTypes.isEmpty()) {
            setTitle(messageTypes.get(0).getName());
            showWatermark(AppSetting.WATERMARK_MESSAGE_LIST);
        }
        // The sync's broadcast: its UPDATED_MESSAGES extra means new messages are stored.
        registerPackageReceiver(syncReceiver, new IntentFilter(MainActivity.DATA_ACTION));
        // Rereads on every resume, so a message marked read on a detail screen shows as read on
        // the way back.
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume; a paused screen gets no broadcasts.
            getActivity().unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public MessageTypes getSelectedType() {
        // Null when no type is listed; reload then shows an empty list, and the menu is not
        // inflated.
        return messageTypes.isEmpty() ? null : messageTypes.get(selectedTab);
    }

    /** Reads the selected type's messages again, newest first, and the tabs' unread counts. */
    public void reload() {
        // The strip is rebuilt on each call, so labels pick up new unread counts and the selected
        // style moves to the tapped tab.
        tabsView.removeAllViews();
        for (int i = 0; i < messageTypes.size(); i++) {
            MessageTypes type = messageTypes.get(i);
            // Counts over all listed users, so three unread messages across them show as "Name
            // (3)"; a zero count shows the bare name.
            int unread = Messages.countUnreadMessage(type.messageTypeID, userIDs);
            TextView tab = new TextView(getActivity());
            tab.setText(unread > 0 ? type.getName() + " (" + unread + ")" : type.getName());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(UIHelpers.dpToPixels(getActivity(), 16), 0, UIHelpers.dpToPixels(getActivity(), 16), 0);
            tab.setTextColor(i == selectedTab ? UIHelpers.getTopBarColor(getActivity()) : Color.GRAY);
            tab.setTypeface(null, i == selectedTab ? Typeface.BOLD : Typeface.NORMAL);
            // Copied into a final local so each tab's listener keeps its own position.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTab = position;
                    reload();
                    // The menu is requested again because allowMarkAllRead can differ between the
                    // old type and the new one.
                    getActivity().invalidateOptionsMenu();
                }
            });
            tabsView.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        MessageTypes type = getSelectedType();
        messages = type == null ? new ArrayList<Messages>()
                : Messages.getByUserIDs(type.messageTypeID, userIDs).orderBy("sentTime DESC, messageID DESC").execute();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Mark-all-read is inflated only for a selected type that allows it.
        if (getSelectedType() != null && getSelectedType().allowMarkAllRead) {
            inflater.inflate(R.menu.message_list, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mark_all_read) {
            // Only the selected type's messages, as last loaded, are marked; other tabs keep their
            // unread ones.
            for (Messages message : messages) {
                if (!message.isRead) {
                    message.markAsRead();
                }
            }
            // reload unbolds the rows and updates the tab counts; the badges and parent user tabs
            // are updated after it.
            reload();
            UIHelpers.updateTabBadges(getActivity());
            // The message home's user tabs show the new counts too.
            if (getParentFragment() instanceof BaseUserTabFragment) {
                ((BaseUserTabFragment) getParentFragment()).loadUsers();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Messages message = messages.get(position);
        // Flexible-reply messages get their own detail fragment; all others get
        // MessageDetailFragment.
        Fragment fragment = message.isFlexibleReply ? new FlexibleMessageDetailFragment() : new MessageDetailFragment();
        Bundle args = new Bundle();
        // Only statusID is passed; the detail screen finds the stored row by it and takes
        // messageID and userID from that row.
        args.putInt("statusID", message.statusID);
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    public class MessageListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the ID, so IDs are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is, and both text views are set below, so nothing
                // from the row it showed before remains.
                convertView = getLayoutInflater().inflate(R.layout.listitem_message, parent, false);
            }
            Messages message = messages.get(position);
            TextView title = convertView.findViewById(android.R.id.text1);
            title.setText(message.title);
            title.setTypeface(null, message.isRead ? Typeface.NORMAL : Typeface.BOLD);
            StringBuilder info = new StringBuilder();
            // A comma means several users are listed, so each row names its recipient; a
            // single-user list leaves the name out, as does a recipient not found.
            if (userIDs.contains(",")) {
                AppUser recipient = AppUser.findUser(message.userID);
                info.append(recipient != null ? recipient.getName() + " · " : "");
            }
            info.append(message.getSenderName()).append("  ").append(message.getSentTime());
            // "Replied" takes precedence over "expired". A message with reply fields shows replied
            // once the user has answered, otherwise expired if it has expired, otherwise neither.
            if (message.hasReplyFields() && message.hasUserReplies()) {
                info.append("  ").append(getString(R.string.message_item_replied));
            } else if (message.hasReplyFields() && message.isExpired()) {
                info.append("  ").append(getString(R.string.message_expired));
            }
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(info);
            return convertView;
        }
    }
}
