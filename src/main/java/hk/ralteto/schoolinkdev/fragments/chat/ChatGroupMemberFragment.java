package hk.ralteto.schoolinkdev.fragments.chat;

import strings.StringFormatter;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;

/**
 * Loads the chat group members
 * 
 * The chat group object must be defined as bundle in the {@code ChatGroups}
 * which associates to the chat group whose members need to be shown.
 * 
 * Usage
 * <pre><code>
 * Bundle bundle = new Bundle();
 * bundle.putSerializable("chatGroup", group);
 * Fragment fragment = new ChatGroupMemberFragment();
 * fragment.setArguments(bundle);
 * pushFragment(fragment);
 * </code></pre>
 */
public class ChatGroupMemberFragment extends BaseOAuthWebFragment {

    public ChatGroups chatGroup;

    @Override
    public final void onTokenReceived(String token) {

        // Nothing is loaded when no token arrives, so the web view keeps whatever it showed
        // before.
        if (token != null) {
            StringBuilder baseUrl = new StringBuilder().append(OAuthManager.getOAuthDomain(application));
            String path = "/chat/viewChatGroupMembers/%d?access_token=%s";
            // The path is formatted onto the OAuth domain, so the group ID fills %d and the token
            // fills %s, in that order.
            String url = StringFormatter.appendFormat(path, new Object[]{chatGroup.groupID, token}, baseUrl);
            webView.loadUrl(url);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The group is read again on every resume, so chatGroup is set before any later token
        // callback builds the URL from it.
        ChatGroups chatGroup = (ChatGroups) getArguments().getSerializable("chatGroup");
        this.chatGroup = chatGroup;
        setTitle(chatGroup.groupName);
    }
}
