/*
 * Lists the students of the class passed in the arguments under "class", fetched through
 * AppManager.getClassStudents, and opens the portfolio pager for a tapped student. Arguments must
 * be set before the fragment starts: classInfo is read from them with no null check and is used
 * later for the title on resume. The callback parses students into the list, then builds the
 * adapter on the UI thread, and row positions index that list.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.account.ClassStudents;
import hk.ralteto.schoolinkdev.models.account.Classes;

import java.util.ArrayList;

public class PortfolioClassStudentsFragment extends BaseCommonListFragment {
	
	public Classes classInfo;
	public ArrayList students;
	public ObjectListArrowAdapter adapter;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		classInfo = (Classes)getArguments().getSerializable("class");
		students = new ArrayList();
		
		showProgress();
		AppManager.getClassStudents(classInfo.classID, new AppManager.GetJsonCallback() {
			
			@Override
			public final void onSuccess(final JsonElement json) {
				// The response must be a JSON array; each element becomes one ClassStudents.
				JsonArray array = json.getAsJsonArray();
				
				for(int i = 0; i < array.size(); i++) {
					// Deserialize the element at index i into a model
					final ClassStudents c = new Gson().fromJson(array.get(i), ClassStudents.class);
					students.add(c);
				}
				
				runOnUiThread(new Runnable() {
					public final void run() {
						
						hideProgress();
						
						// Each row shows the class number, a space and the student's name;
						// classNumber 12 with the name Chan gives "12 Chan".
						PortfolioClassStudentsFragment.this.adapter = new ObjectListArrowAdapter(getActivity(), PortfolioClassStudentsFragment.this.students) {
							@Override
							public final String getLabel(final Object obj) 
							{
								ClassStudents c = (ClassStudents) obj;
								return String.valueOf(c.classNumber) + " " + c.getName();
							}
						};
						
						listView.setAdapter(adapter);
					}
				});
				
			}
			
			@Override
			public final void onError(final Exception ex) {
				ex.printStackTrace();
				// On error only the progress is hidden: the list gets no adapter and no empty text
				// is set.
				runOnUiThread(new Runnable() {
					public final void run() {
						hideProgress();
					}
				});
			}
		});
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ClassStudents item = (ClassStudents)students.get(position);

		
		// The new AppUser carries only the ID and the three name fields from the student record,
		// and is passed to PortfolioPagerFragment under "appUser".
		AppUser user = new AppUser();
		user.userID = item.userID;
		user.nameEng = item.nameEng;
		user.nameChi = item.nameChi;
		user.nameSChi = item.nameSChi;
		
		Fragment f = new PortfolioPagerFragment();
		Bundle b = new Bundle();
		b.putSerializable("appUser", user);
		f.setArguments(b);
		pushFragment(f);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// classInfo is already set here, because onActivityCreated runs before onResume.
		setTitle(classInfo.className);
	}
	
}
