package hk.ralteto.schoolinkdev.base;

/**
 * Resolves the string resource at run time, not when posted, and only if the fragment still has an
 * activity.
 */
class BaseListFragment$2 implements Runnable {

	public final BaseListFragment fragment;
	public final int titleResId;

	public BaseListFragment$2(BaseListFragment fragment, int titleResId) {
		this.fragment = fragment;
		this.titleResId = titleResId;
	}

	public final void run() {
		if (fragment.getActivity() != null) {
			fragment.getActivity().setTitle(fragment.getString(titleResId));
		}
	}
}
