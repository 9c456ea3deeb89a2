package hk.ralteto.schoolinkdev.base;

/**
 * Sets the activity title to the given string when run on the UI thread. It skips quietly if the
 * fragment has lost its activity.
 */
class BaseListFragment$1 implements Runnable {

	public final BaseListFragment fragment;
	public final String title;

	public BaseListFragment$1(BaseListFragment fragment, String title) {
		this.fragment = fragment;
		this.title = title;
	}

	public final void run() {
		if (fragment.getActivity() != null) {
			fragment.getActivity().setTitle(title);
		}
	}
}
