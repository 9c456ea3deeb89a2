package hk.ralteto.schoolinkdev.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;

import java.util.List;

/**
 * Rows of a page list: the page icon, the title in the user's language and an arrow. Position i
 * shows pages.get(i), so a click can index the same list.
 */
public class PagesAdapter extends BaseAdapter {
    public final FragmentActivity activity;
    /**
     * Raw list: getTitle casts each item to Pages, so a list of another type needs a subclass that
     * overrides getTitle.
     */
    public final List pages;

    public PagesAdapter(FragmentActivity activity, List pages) {
        this.activity = activity;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int position) {
        return pages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Throws ClassCastException if the item isn't a Pages.
     */
    public String getTitle(int position) {
        return ((Pages) pages.get(position)).getPageTitle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Icon and arrow are the same on every row, so they are set only on inflation and a
        // recycled row keeps them.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);
            ((ImageView) convertView.findViewById(R.id.categoryIcon)).setImageResource(R.drawable.ic_subpage);
            UIHelpers.setArrowStyle((ImageView) convertView.findViewById(R.id.arrow), activity);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getTitle(position));
        return convertView;
    }
}
