/*
 * Gives list screens a smaller set of the shared fragment helpers. Title and progress changes are
 * wrapped in static Runnable classes and posted through runOnUiThread, which drops them when the
 * fragment has no activity or is not added. onActivityCreated stores the application once added,
 * and onPause removes the watermark views held in watermarks.
 */
package hk.ralteto.schoolinkdev.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.interfaces.ControlFragmentInterface;
import hk.ralteto.schoolinkdev.ui.ScreenWatermark;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseListFragment extends ListFragment implements ControlFragmentInterface {

	public SchooLinkApplication application;
	/**
	 * A raw list; onPause casts each entry to ScreenWatermark, so any other type would throw
	 * ClassCastException.
	 */
	public final ArrayList watermarks = new ArrayList<>();


	public final void setTitle(String name) {
		runOnUiThread(new SetTitleRunnable(this, name));
	}

	public final void hideProgress() {
		runOnUiThread(new HideProgressRunnable(this));
	}

	public final void setTitleRes(int id) {
		runOnUiThread(new SetTitleResRunnable(this, id));
	}

	/**
	 * Checked once when posting, and each runnable checks the activity again, since it can detach
	 * before the runnable runs.
	 */
	public final void runOnUiThread(Runnable runnable) {
		if (getActivity() != null) {
			if (this.isAdded()) {
				getActivity().runOnUiThread(runnable);
			}
		}
	}

	public final void showProgress() {
		runOnUiThread(new ShowProgressRunnable(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When not added, application stays null.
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

	@Override
	public final void pushFragment(Fragment fragment) {
		((BaseActionBarActivity)getActivity()).pushContent(fragment);
	}

	/**
	 * Static, so each runnable holds only the fragment passed to it.
	 */
	static class SetTitleRunnable implements Runnable {

		public final BaseListFragment fragment;
		public final String title;

		public SetTitleRunnable(BaseListFragment fragment, String title) {
			this.fragment = fragment;
			this.title = title;
		}

		public final void run() {
			if (fragment.getActivity() != null) {
				fragment.getActivity().setTitle(title);
			}
		}
	}

	static class SetTitleResRunnable implements Runnable {

		public final BaseListFragment fragment;
		public final int titleResId;

		public SetTitleResRunnable(BaseListFragment fragment, int titleResId) {
			this.fragment = fragment;
			this.titleResId = titleResId;
		}

		public final void run() {
			if (fragment.getActivity() != null) {
				// The string resource is resolved when the runnable runs, not when it is posted.
				fragment.getActivity().setTitle(fragment.getString(titleResId));
			}
		}
	}

	static class ShowProgressRunnable implements Runnable {

		public final BaseListFragment fragment;

		public ShowProgressRunnable(BaseListFragment fragment) {
			this.fragment = fragment;
		}

		public final void run() {
			// Always passes false, so the back button option is never requested from here.
			if (fragment.getActivity() != null) {
				((BaseActionBarActivity) fragment.getActivity()).showProgress(false);
			}
		}
	}

	static class HideProgressRunnable implements Runnable {

		public final BaseListFragment fragment;

		public HideProgressRunnable(BaseListFragment fragment) {
			this.fragment = fragment;
		}

		public final void run() {
			if (fragment.getActivity() != null) {
				((BaseActionBarActivity) fragment.getActivity()).hideProgress();
			}
		}
	}
}
