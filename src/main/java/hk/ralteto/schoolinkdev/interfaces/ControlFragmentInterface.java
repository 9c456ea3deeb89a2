package hk.ralteto.schoolinkdev.interfaces;

import androidx.fragment.app.Fragment;

/**
 * What a content screen (BaseFragment, BaseListFragment) offers to navigate: it opens another
 * screen on top of itself through its host activity.
 */
public interface ControlFragmentInterface {
    /**
     * The fragment is shown above the implementing screen, which stays beneath it.
     */
    void pushFragment(Fragment fragment);
}
