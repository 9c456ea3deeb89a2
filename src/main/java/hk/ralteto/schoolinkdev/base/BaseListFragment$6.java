package hk.ralteto.schoolinkdev.base;

/**
 * Hides the host's progress indicator, doing nothing if the fragment has no activity by the time
 * it runs.
 */
class BaseListFragment$6 implements Runnable {

	public final BaseListFragment fragment;

	public BaseListFragment$6(BaseListFragment fragment) {
		this.fragment = fragment;
	}

	public final void run() {
		if (fragment.getActivity() != null) {
			((BaseActionBarActivity) fragment.getActivity()).hideProgress();
		}
	}
}
