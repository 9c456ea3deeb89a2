package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List variant of the base fragment. It has no initialised flag and no tracker field; the tracker
 * is fetched and then discarded.
 */
public abstract class BaseListFragment extends ListFragment implements ControlFragmentInterface {

	public SchooLinkApplication application;
	/**
	 * It is never filled in this class, so the clearing in onPause only removes entries that
	 * subclasses add.
	 */
	public final ArrayList watermarks = new ArrayList<>();


	public final void setTitle(String name) {
		runOnUiThread2(new BaseListFragment$1(this, name));
	}

	public final void hideProgress() {
		runOnUiThread2(new BaseListFragment$6(this));
	}

	public final void setTitleRes(int id) {
		runOnUiThread2(new BaseListFragment$2(this, id));
	}

	/**
	 * Same rule as in BaseFragment: the runnable is dropped unless the fragment is attached and
	 * added.
	 */
	public final void runOnUiThread2(Runnable runnable) {
		if (getActivity() != null) {
			if (this.isAdded()) {
				getActivity().runOnUiThread(runnable);
			}
		}
	}

	public final void showProgress() {
		runOnUiThread2(new BaseListFragment$5(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isAdded()) {
			return;
		}
		this.application = (SchooLinkApplication) getActivity().getApplication();
		this.application.getTracker();
	}

	@Override
	public void onPause() {
		super.onPause();
		Iterator iterator = this.watermarks.iterator();
		while (iterator.hasNext()) {
			ScreenWatermark screenWatermark = (ScreenWatermark) iterator.next();
			if (screenWatermark.textView != null) {
				screenWatermark.viewManager.removeView(screenWatermark.textView);
				screenWatermark.textView = null;
			}
		}

		this.watermarks.clear();
	}

	/**
	 * This is not guarded against a detached fragment, unlike the other helpers, so calling it
	 * then throws.
	 */
	@Override
	public final void pushFragment(Fragment fragment) {
		((BaseActionBarActivity)getActivity()).pushContent(fragment);
	}
}
