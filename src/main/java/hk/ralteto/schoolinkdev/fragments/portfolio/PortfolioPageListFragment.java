/*
 * Lists the child pages of one portfolio page and drills down when a row is tapped.
 * onActivityCreated reads "parentPageID" from the arguments and loads that page and its sub-pages.
 * It then attaches an adapter that shows each sub-page's title with a fixed subpage icon. A tap
 * pushes another list of this kind if the tapped page has children, or a PortfolioPagesFragment
 * showing its content if it has none. onCreateView must have set listView before onActivityCreated
 * runs.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;

import java.util.List;

public class PortfolioPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    /**
     * Holds one row's views so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView titleText;
        public ImageView categoryIcon;
        public ImageView arrowIcon;
    }

    public PortfolioPages page;
    /**
     * Raw list of PortfolioPages, filled in onActivityCreated and read by both the adapter and
     * onItemClick by position.
     */
    public List subPages;

    public ListView listView;

    public class PagesAdapter extends BaseAdapter {
        public int getCount() {
            return PortfolioPageListFragment.this.subPages.size();
        }

        public Object getItem(int position) {
            // Returns the position itself, not the page, so callers that need the page read
            // subPages directly.
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a fresh row: inflate it and tag it with a new holder;
            // otherwise reuse the holder stored in its tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);
                holder = new ViewHolder();
                holder.titleText = (TextView) convertView.findViewById(android.R.id.text1);
                holder.categoryIcon = (ImageView)convertView.findViewById(R.id.categoryIcon);
                holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Runs on every bind, so fresh and recycled rows get the same arrow style.
            UIHelpers.setArrowStyle(holder.arrowIcon, getContext());
            PortfolioPages page = (PortfolioPages) subPages.get(position);
            holder.titleText.setText(page.getPageTitle());
            holder.categoryIcon.setImageResource(R.drawable.ic_subpage);

            return convertView;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();

        // Both lookups use the same argument; a Bundle without "parentPageID" returns 0 from
        // getInt.
        page = PortfolioPages.findPage(getArguments().getInt("parentPageID"));
        subPages = PortfolioPages.findSubPages(args.getInt("parentPageID"));
        PagesAdapter adapter = new PagesAdapter();
        // listView was set in onCreateView, which runs before onActivityCreated.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_pages, null);

        listView = v.findViewById(android.R.id.list);

        return v;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        PortfolioPages targetPage = (PortfolioPages) subPages.get(position);
        // A page with children opens another list level instead of the page content.
        List childPages = PortfolioPages.findSubPages(targetPage.pageID);

        // Example: tapping a page with id 5 that has two children pushes a new list with
        // parentPageID 5; if it has no children, a content fragment with pageID 5 is pushed
        // instead.
        if (childPages.size() > 0) {
            Bundle args = new Bundle();
            args.putInt("parentPageID", targetPage.pageID);

            PortfolioPageListFragment subPagesFragment = new PortfolioPageListFragment();
            subPagesFragment.setArguments(args);

            pushFragment(subPagesFragment);
        } else {
            Bundle args = new Bundle();
            args.putInt("pageID", targetPage.pageID);

            PortfolioPagesFragment targetPageFragment = new PortfolioPagesFragment();
            targetPageFragment.setArguments(args);

            pushFragment(targetPageFragment);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // page is the parent page, so the title names the level being browsed rather than any one
        // row.
        setTitle(page.getPageTitle());
    }
}
