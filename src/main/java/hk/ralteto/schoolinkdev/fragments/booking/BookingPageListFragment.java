/*
 * Shows one level of the booking page tree as a list and opens the next screen when a row is
 * tapped. The parent page ID comes from the fragment arguments, and that parent's sub-pages back
 * the adapter. A tapped page that has sub-pages of its own pushes another instance of this
 * fragment one level deeper. A page with no sub-pages pushes BookingPagesFragment to show its
 * content.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;

import java.util.List;

public class BookingPageListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    public BookingPages parentPage;
    public List subPages;
    public ListView listView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflating with a null root means the layout's own root layout parameters are not applied.
    // The ListView is found by the platform id android.R.id.list.
    View view=inflater.inflate(R.layout.list_pages, null);
    listView=view.findViewById(android.R.id.list);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
      Bundle args = this.getArguments();
      // Both lookups read the same "parentPageID" argument: one gets the page whose title is
      // shown, the other gets the rows. Without that argument, getInt returns 0.
      parentPage = BookingPages.findPage(getArguments().getInt("parentPageID"));
      subPages = BookingPages.findSubPages(args.getInt("parentPageID"));
      listView.setAdapter(new PagesAdapter());
      listView.setOnItemClickListener(this);
 }

  @Override
  public void onResume() {
    super.onResume();
      // Runs on every resume, not only on creation, so the parent page's title is set again each
      // time this fragment resumes.
      this.setTitle(parentPage.getPageTitle());
  }

  public class PagesAdapter extends BaseAdapter{
      @Override
      public int getCount() {
          return BookingPageListFragment.this.subPages.size();
      }

      @Override
      public Object getItem(int position) {
          return position;
      }

      @Override
      public long getItemId(int position) {
          return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
          ViewHolder holder;
          if(convertView == null)
          {
              convertView= BookingPageListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_pages, parent, false);
              holder=new ViewHolder();
              holder.titleText=convertView.findViewById(android.R.id.text1);
              holder.categoryIcon=convertView.findViewById(R.id.categoryIcon);
              holder.arrowIcon=convertView.findViewById(R.id.arrow);
              convertView.setTag(holder);
          }
          else
          {
              holder = (ViewHolder) convertView.getTag();
          }
          // The arrow style is applied on every bind, so recycled rows get it as well as new ones.
          UIHelpers.setArrowStyle(holder.arrowIcon, BookingPageListFragment.this.getContext());
          // subPages is a raw List, so each row is cast back to BookingPages. Rows are indexed in
          // the same order findSubPages returned them.
          BookingPages page = (BookingPages) BookingPageListFragment.this.subPages.get(position);
         holder.titleText.setText(page.getPageTitle());

          holder.categoryIcon.setImageResource(R.drawable.ic_subpage);
          return convertView;
      }
  }

    public static class ViewHolder{
        public TextView titleText;
        public ImageView arrowIcon;
        public ImageView categoryIcon;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // onItemClick uses the same raw list and position as the adapter, so the tapped row and
        // the opened page match.
        BookingPages page = (BookingPages) subPages.get(position);

        // A page with children opens another list level instead of the page content.
        if (BookingPages.findSubPages(page.pageID).size() > 0) {
            Bundle params = new Bundle();
            // The key must be "parentPageID", because that is what onActivityCreated reads for the
            // next list level.
            params.putInt("parentPageID", page.pageID);
            Fragment fragment = new BookingPageListFragment();
            fragment.setArguments(params);
            pushFragment(fragment);
        }
        else{
            Bundle params = new Bundle();
            // The key must be "pageID", because that is what BookingPagesFragment reads to find
            // the page.
            params.putInt("pageID", page.pageID);
            Fragment fragment = new BookingPagesFragment();
            fragment.setArguments(params);
            pushFragment(fragment);
        }
    }
}
