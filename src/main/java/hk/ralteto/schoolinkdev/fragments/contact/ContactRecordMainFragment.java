package hk.ralteto.schoolinkdev.fragments.contact;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.adapters.CustomListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class ContactRecordMainFragment extends BaseCommonListFragment
{
	public ArrayList menuItems;
	
	public RecordsAdapter adapter;
	public int unreadCount = 0;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		AppUser user = AppUser.getDefaultUser();
		
		this.menuItems = new ArrayList();
		
		if (user.canCreateContactRecord())
			this.menuItems.add(getString(R.string.contact_records_create_title));
		
		this.menuItems.add(getString(R.string.contact_records_history_title));
		
		this.adapter = new RecordsAdapter(getActivity(), this.menuItems);

		listView.setAdapter(this.adapter);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id)
	{
		String title = (String) this.menuItems.get(position);

		if (title.equals(getString(R.string.contact_records_create_title))) {
			this.pushFragment(new ContactRecordsFormFragment());
		} else if (title.equals(getString(R.string.contact_records_history_title))) {
			this.pushFragment(new ContactRecordsListFragment());
		}
	}

	private SchooLinkApplication getApp()
	{
		return application;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Set title
		this.setTitle(R.string.menu_contact);
		
		// Update unread count
		unreadCount = ContactRecords.countUnreadRecords();
		adapter.notifyDataSetChanged();
		
		// Get API data
		final AppUser user = AppUser.getDefaultUser();

		WeakHashMap<String, String> postData = new WeakHashMap<String, String>();
		postData.put("userID", Integer.toString(user.userID));

		APIHttpClient.post("/api/contactGetRecords", postData, new APIHttpClient.FutureCallback()
		{
			@Override
			public void onException(final int statusCode, final Exception e)
			{
			}
			
			@Override
			public void onGetData(final int statusCode, final Object object)
			{
				JsonObject response = (JsonObject) object;
				
				if (response.get("success").getAsBoolean())
				{
					JsonArray records = response.get("data").getAsJsonArray();
					
					ContactRecords.handleJsonArray(records);
				}
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						unreadCount = ContactRecords.countUnreadRecords();
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	
	public static class Holder extends CustomListArrowAdapter.CustomViewHolder
	{
		public BadgeView badge;
	}
	
	public class RecordsAdapter extends CustomListArrowAdapter
	{
		public RecordsAdapter(FragmentActivity context, ArrayList items)
		{
			this.activity = context;
			this.items = items;
		}

		@Override
		public CustomListArrowAdapter.CustomViewHolder createViewHolder()
		{
			return new Holder();
		}

		@Override
		public void initBadge(CustomListArrowAdapter.CustomViewHolder holder)
		{
			Holder h = (Holder) holder;
			
			h.badge = new BadgeView(getApp(), h.badgeTarget);
		}

		@Override
		public void bindItem(CustomListArrowAdapter.CustomViewHolder holder, int position)
		{
			Holder h = (Holder) holder;
			
			String menuItem = (String) menuItems.get(position);
			
			if (menuItem.equals(getString(R.string.contact_records_history_title)) && unreadCount > 0)
			{
				h.badge.setText("" + unreadCount);
				h.badge.setGravity(Gravity.RIGHT + Gravity.CENTER_VERTICAL);
				h.badge.show();
			}
			else
			{
				h.badge.hide();
			}
		}
	}
}
