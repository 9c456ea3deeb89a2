package hk.ralteto.schoolinkdev.fragments.chat;

import android.webkit.WebView;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;

public class ModifyChatGroupFragment extends BaseOAuthWebFragment
{
	public final static int DEFAULT_VALUE = 0;
	
	public ChatGroups chatGroup = null;
	
	@Override
	public void onTokenReceived(String token)
	{
		if (token == null)
			return;
		
		String url = null;
		AppUser user = AppUser.getDefaultUser();

		if (getArguments().containsKey("chatGroup"))
			chatGroup = (ChatGroups) getArguments().getSerializable(
					"chatGroup");

		// Only the path part is formatted; the server URL is prefixed as is
		if (chatGroup == null)
		{
			url = "/chat/addChatGroup?access_token=%s&userID=%d";
			url = OAuthManager.getOAuthDomain(application) + String.format(url, token, user.userID);
		}
		else
		{
			url = "/chat/editChatGroup/%d/?access_token=%s&userID=%d";
			url = OAuthManager.getOAuthDomain(application) + String.format(url, chatGroup.groupID, token, user.userID);
		}

		webView.loadUrl(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if (url.startsWith("chat:"))
		{
			url = url.replace("chat:", "");
			
			if (url.startsWith("onGroupUpdated:"))
			{
				showProgress();
				
				ChatManager.getChatGroups(AppUser.getDefaultUser().userID, new AppManager.CompletionCallback()
				{
					@Override
					public void onSuccess()
					{
						hideProgress();
						popFragment();
					}
					
					@Override
					public void onFailure()
					{
						hideProgress();
						popFragment();
					}
				});
				
				return true;
			}
		}

		return false;
	}

}
