/*
 * Lists the default user's classes, fetched as a JSON array through AppManager.getClasses, and
 * opens the student list of a tapped class. The callback fills the classes list first, then builds
 * the adapter and updates views inside runOnUiThread; each row shows its class's className. The
 * same classes list backs both the adapter and onItemClick, so a row's position indexes the model
 * it shows.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.account.Classes;

import java.util.ArrayList;

public class PortfolioClassFragment extends BaseCommonListFragment {

	public ArrayList classes;
	
	public ObjectListArrowAdapter adapter;
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		AppUser currentUser = AppUser.getDefaultUser();
		
		this.classes = new ArrayList();
		
		// The progress shown here is hidden again in both the success and the error callback.
		showProgress();
		AppManager.getClasses(currentUser.userID, new AppManager.GetJsonCallback() {
			
			@Override
			public final void onSuccess(final JsonElement json) {
				// The response must be a JSON array; each element becomes one Classes object.
				JsonArray array = json.getAsJsonArray();
				
				for(int i = 0; i < array.size(); i++) {
					// Deserialize the element at index i into a model
					final Classes c = new Gson().fromJson(array.get(i), Classes.class);
					classes.add(c);
				}
				
				// The adapter is built only after the whole array has been parsed into classes.
				runOnUiThread(new Runnable() {
					public final void run() {
						hideProgress();
						
						PortfolioClassFragment.this.adapter = new ObjectListArrowAdapter(getActivity(), PortfolioClassFragment.this.classes) {
							@Override
							public final String getLabel(final Object obj) {
								return ((Classes) obj).className;
							}
						};
						
						listView.setAdapter(adapter);
						
						// An empty array still gets an adapter, and the empty text then shows the
						// no-data message.
						if (PortfolioClassFragment.this.classes.size() == 0) {
							((TextView)rootView.findViewById(R.id.emptyText)).setText(R.string.no_data);
						}
					}
				});
				
			}
			
			@Override
			public final void onError(final Exception ex) {
				// On error the progress indicator is hidden and the empty text shows the no data message.
				ex.printStackTrace();
				runOnUiThread(new Runnable() {
					public final void run() {
						hideProgress();
						((TextView)rootView.findViewById(R.id.emptyText)).setText(R.string.no_data);
					}
				});
			}
		});
	}

	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Classes item = (Classes)classes.get(position);
		
		Bundle b = new Bundle();
		// PortfolioClassStudentsFragment reads this object back under the key "class".
		b.putSerializable("class", item);
		
		Fragment f = new PortfolioClassStudentsFragment();
		f.setArguments(b);
		
		pushFragment(f);
	}


	@Override
	public final void onResume() {
		super.onResume();
		setTitle(R.string.portfolio_view_student_records);
	}
	
	
}
