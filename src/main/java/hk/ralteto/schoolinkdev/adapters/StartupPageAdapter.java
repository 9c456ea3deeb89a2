package hk.ralteto.schoolinkdev.adapters;

import androidx.fragment.app.FragmentActivity;

import hk.ralteto.schoolinkdev.models.StartupPage;

import java.util.List;

/**
 * The page list rows for startup pages.
 */
public class StartupPageAdapter extends PagesAdapter {

    public StartupPageAdapter(FragmentActivity activity, List pages) {
        super(activity, pages);
    }

    @Override
    public String getTitle(int position) {
        // Items here are StartupPage, so the parent's cast to Pages would fail.
        return ((StartupPage) pages.get(position)).getPageTitle();
    }
}
