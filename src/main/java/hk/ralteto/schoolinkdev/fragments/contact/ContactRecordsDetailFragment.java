package hk.ralteto.schoolinkdev.fragments.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.WeakHashMap;

public class ContactRecordsDetailFragment extends BaseFragment implements View.OnClickListener
{
	public AppUser user;
	public ContactRecords record;
	public int recordId;
	
	public TextView relatedUserView;
	public TextView contentView;
	public TextView lastUpdateView;
	public ImageView attachmentView;
	public Button markReadButton;
	
    public DisplayImageOptions imageOptions;
    
    public final ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.contact_records_history_title);
		
		DisplayImageOptions.Builder builder;
		
        builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        
        this.imageOptions = builder.build();
		
        this.user = AppUser.getDefaultUser();
		this.recordId = getArguments().getInt("recordID");
		this.record = ContactRecords.findRecord(recordId);
		this.relatedUserView.setText(record.relatedUser);
		this.lastUpdateView.setText(record.lastUpdateTime);
		this.contentView.setText(record.content);
		
		if (record.isRead() || !user.canViewContactRecord())
			this.markReadButton.setVisibility(View.GONE);
		else
			this.markReadButton.setOnClickListener(this);
		
		if (record.attachmentFile != null && !record.attachmentFile.equals(""))
		{
			String image_url = APIHttpClient.getAbsoluteUrl(record.attachmentFile);
			imageLoader.displayImage(image_url, this.attachmentView, imageOptions);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.markReadButton)
		{
			UIHelpers.showConfirmDialog(getActivity(), R.string.contact_records_detail_button, R.string.contact_records_confirm_mark, 
					new Runnable()
			{
				@Override
				public void run()
				{
					WeakHashMap<String, String> postData = new WeakHashMap<String, String>();
					postData.put("userID", Integer.toString(user.userID));
					postData.put("recordID", Integer.toString(recordId));
					
					APIHttpClient.post("/api/contactMarkRecord", postData, new APIHttpClient.FutureCallback()
					{
						@Override
						public void onException(final int statusCode, final Exception e)
						{
						}
						
						@Override
						public void onGetData(final int statusCode, final Object object)
						{
							if (statusCode == 200)
							{
								JsonObject response = (JsonObject) object;
	
								if (response.get("success").getAsBoolean())
								{
									// Update record's attributes
									JsonObject data = response.get("data").getAsJsonObject();
									
									record.readTime = APIHelper.getStringOrEmpty(data.get("readTime"));
									record.readUserID = APIHelper.getIntOrZero(data.get("readUserID"));
									
									record.save();
									
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											markReadButton.setVisibility(View.GONE);
										}
									});
								}
							}
						}
					});
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_contact_record_detail, null);

		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.contactContainer);
		
		this.relatedUserView = (TextView) view.findViewById(R.id.relatedUserName);
		this.contentView = (TextView) view.findViewById(com.quemb.qmbform.R.id.content);
		this.attachmentView = (ImageView) view.findViewById(R.id.attachment);
		this.lastUpdateView = (TextView) view.findViewById(R.id.lastUpdateTime);
		this.markReadButton = (Button) view.findViewById(R.id.markReadButton);
		
		UIHelpers.setButtonStyle(markReadButton, getContext());
		
		return view;
	}

}
