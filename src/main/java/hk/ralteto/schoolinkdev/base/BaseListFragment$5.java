package hk.ralteto.schoolinkdev.base;

/**
 * Shows the host's progress indicator with the back button hidden. It does nothing once the
 * fragment is detached.
 */
class BaseListFragment$5 implements Runnable {

	public final BaseListFragment fragment;

	public BaseListFragment$5(BaseListFragment fragment) {
		this.fragment = fragment;
	}

	public final void run() {
		if (fragment.getActivity() != null) {
			((BaseActionBarActivity) fragment.getActivity()).showProgress(false);
		}
	}
}
