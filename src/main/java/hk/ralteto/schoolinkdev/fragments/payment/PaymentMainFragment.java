/*
 * Chooses which payment page to show. It builds a list of names: first the current user's, but
 * only when that user may view class payments or make payments, then each related user's. With two
 * or more names it shows a list and opens the tapped row. With one name or none, it goes straight
 * to the class payment page or to a balance page. onItemClick maps row positions back to users in
 * the same order the names were added.
 */
package hk.ralteto.schoolinkdev.fragments.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;
import java.util.List;

public class PaymentMainFragment extends BaseCommonListFragment {
	
	public AppUser currentUser;
	public ArrayList names;
	public List relatedUsers;
	
	/**
	 * Only the user ID is passed, and PaymentBalanceFragment looks the user up again from it.
	 */
	public final void openBalanceFor(AppUser user) {
		Bundle b = new Bundle();
		b.putInt("userID", user.userID);
		
		Fragment f = new PaymentBalanceFragment();
		f.setArguments(b);
		
		pushFragment(f);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		currentUser = AppUser.getDefaultUser();
		
		relatedUsers = AppUser.getRelatedUsers();
		names = new ArrayList();
		
		if (currentUser.canViewClassPayment() || currentUser.canMakePayment()) {
			names.add(currentUser.getName());
		}
		
		for(AppUser au : (List<AppUser>)relatedUsers) {
			names.add(au.getName());
		}
		
		// Example: a parent who may pay and has two related users gives three names and a list;
		// with no related users it gives one name and no list.
		if (names.size() > 1) {
			listView.setAdapter(new CommonListArrowAdapter(getActivity(), names));
		} else {
			if (currentUser.canViewClassPayment()) {
				if (canGoBack()) {
					replaceFragment(new PaymentClassFragment());
				} else {
					switchFragment(new PaymentClassFragment());
				}
			} else {
				Bundle b = new Bundle();
				// This branch is reached with at most one name and no class payment rights, so the
				// current user was listed only if they can pay. If the single name is a related
				// user's, that user is opened; otherwise the current user's balance is shown,
				// which also covers the case with no names.
				AppUser target = (names.size() == 1 && !currentUser.canMakePayment())
						? ((List<AppUser>)relatedUsers).get(0) : currentUser;
				b.putInt("userID", target.userID);
				
				Fragment f = new PaymentBalanceFragment();
				f.setArguments(b);
				
				if (canGoBack()) {
					replaceFragment(f);
				} else {
					switchFragment(f);
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With neither right, the current user's name was never added, so list positions line up
		// directly with relatedUsers.
		if (!currentUser.canViewClassPayment() && !currentUser.canMakePayment()) {
			@SuppressWarnings("unchecked")
			AppUser relatedUser = ((List<AppUser>)relatedUsers).get(position);
			openBalanceFor(relatedUser);
			return;
		}
		
		// The first row belongs to the current user, related users follow
		if (position == 0) {
			// A user with class payment rights gets the class page from their own row; otherwise
			// their row opens their own balance.
			if (currentUser.canViewClassPayment()) {
				pushFragment(new PaymentClassFragment());
			} else {
				openBalanceFor(currentUser);
			}
		} else {
			@SuppressWarnings("unchecked")
			AppUser relatedUser = ((List<AppUser>)relatedUsers).get(position - 1);
			
			openBalanceFor(relatedUser);
		}
		
	}

	@Override
	public final void onResume() {
		super.onResume();
		setTitle(R.string.menu_account_balance);
	}
}
