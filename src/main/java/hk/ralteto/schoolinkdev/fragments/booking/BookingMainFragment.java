/*
 * Shows the booking menu list and opens the screen for the tapped row. The titles list backs the
 * adapter: three fixed rows, an optional manage row at index 3 added when the pending-bookings
 * request returns data, then one title per booking page. Because pages runs parallel to the tail
 * of titles, titles.size() minus pages.size() gives the number of leading rows (3 or 4);
 * onItemClick and getView both rely on it. Each onResume rebuilds the list and requests pending
 * bookings before requesting pages, and the list is changed only on the UI thread.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class BookingMainFragment extends BaseCommonListFragment {
    public BookingMainAdapter adapter;

    /**
     * Raw list of row titles, in order: the fixed rows, the manage row when present, then the page
     * titles.
     */
    public ArrayList titles;
    public List<BookingPages> pages;
    /**
     * Number of pending requests from the last successful check, shown as a badge on the manage
     * row.
     */
    public int badgeCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pages = new ArrayList<>();

        setupAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Taps are ignored while the network is unavailable.
        if(application.isNetworkAvailable()) {
            // clicked
            if (position == 0) {
                // timetable
                pushFragment(new BookingTimetableFragment());
            } else if (position == 1) {
                // new request
                BookingSettings settings = BookingSettings.bookingSettings();

                // The booking settings decide between the web-based multi-booking form and the
                // single request screen.
                if(settings.enableMultipleBooking) {
                    pushFragment(new BookingNewFormFragment());
                }else{
                    pushFragment(new BookingNewRequestFragment());
                }
            } else if (position == 2) {
                // my bookings
                pushFragment(new MyBookingsFragment());
            } else if (position == 3 && titles.size() - pages.size() == 4) {
                // manage booking, a fourth fixed row only when the pending check succeeded
                pushFragment(new ManageBookingFragment());
            } else {
                // Page rows are found by subtracting the leading row count. With the manage row
                // and two pages, titles has 6 entries and the offset is 4, so position 5 maps to
                // pages[1]; without the manage row, position 3 maps to pages[0].
                BookingPages page = (BookingPages) pages.get(position - (titles.size() - pages.size()));
                List<BookingPages> subPages = BookingPages.findSubPages(page.pageID);

                // A page with sub pages opens a list of its children keyed by parentPageID; a page
                // without them opens the page itself by pageID.
                if (subPages.size() > 0) {
                    Fragment frag = new BookingPageListFragment();

                    Bundle args = new Bundle();
                    args.putInt("parentPageID", page.pageID);
                    frag.setArguments(args);

                    pushFragment(frag);
                } else {
                    Fragment frag = new BookingPagesFragment();

                    Bundle args = new Bundle();

                    args.putInt("pageID", page.pageID);

                    frag.setArguments(args);

                    pushFragment(frag);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_booking);

        // Resetting the adapter on each resume drops the titles from the last visit, so rows do
        // not pile up when the callbacks append again.
        setupAdapter();

        showProgress();

        // If the pending check fails, the manage row is not added, but the pages are still loaded,
        // so the list falls back to three fixed rows.
        BookingManager.getPendingBookings(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception ex) {
                hideProgress();

                // Progress is hidden and shown again so that it covers the pages request that
                // follows.
                showProgress();

                BookingManager.getBookingPages(new AppManager.CompletionCallback() {
                    @Override
                    public void onFailure() {
                        hideProgress();
                    }

                    @Override
                    public void onSuccess() {
                        // The list's rows change on the UI thread only, where the list reads them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The pages list is replaced from the stored pages and their
                                // titles are appended, keeping pages aligned with the tail of
                                // titles.
                                pages = BookingPages.findAllPages();

                                if (pages.size() > 0) {
                                    for(int i = 0; i < pages.size(); i++) {
                                        final BookingPages page = (BookingPages) pages.get(i);

                                        titles.add(page.getPageTitle());
                                    }
                                }

                                adapter.notifyDataSetChanged();

                                hideProgress();
                            }
                        });
                    }
                });
            }

            @Override
            public void onSuccess(JsonElement element) {
                // A null result adds no manage row and leaves badgeCount unchanged, but the pages
                // are still requested below.
                if(element != null){
                    // get json array
                    JsonArray requests = element.getAsJsonArray();

                    // get request count
                    badgeCount = requests.size();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the fragment is detached, since getString needs an
                            // attached context.
                            if(getActivity() != null) {
                                // The manage row goes in once, at index 3 after the three fixed
                                // rows (before any page titles that came first), matching
                                // onItemClick and the badge check.
                                if (!titles.contains(getString(R.string.booking_menu_manage_bookings))) {
                                    titles.add(3, getString(R.string.booking_menu_manage_bookings));
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

                // Progress restarts for the pages request, which runs whether or not the manage
                // row was added.
                hideProgress();

                showProgress();

                // Pages load after the pending check; their titles come after the manage row, which
                // is inserted at index 3 even when the pages callback appends first.
                BookingManager.getBookingPages(new AppManager.CompletionCallback() {
                    @Override
                    public void onFailure() {
                        hideProgress();
                    }

                    @Override
                    public void onSuccess() {
                        // The list's rows change on the UI thread only, where the list reads them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pages = BookingPages.findAllPages();

                                if (pages.size() > 0) {
                                    for(int i = 0; i < pages.size(); i++) {
                                        final BookingPages page = (BookingPages) pages.get(i);

                                        titles.add(page.getPageTitle());
                                    }
                                }

                                adapter.notifyDataSetChanged();

                                hideProgress();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Resets pages and titles to the three fixed rows and attaches a new adapter to listView; the
     * callbacks in onResume then extend these lists.
     */
    public void setupAdapter() {
        pages = new ArrayList<>();

        titles = new ArrayList<>();
        titles.add(getString(R.string.booking_menu_timetable));
        titles.add(getString(R.string.booking_menu_new_request));
        titles.add(getString(R.string.booking_menu_my_bookings));

        adapter = new BookingMainAdapter();

        listView.setAdapter(adapter);
    }

    /**
     * Reads titles, pages and badgeCount from the enclosing fragment directly, so it always
     * reflects their current contents.
     */
    public class BookingMainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int index) {
            return titles.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Every id is 0; click handling relies on position alone.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated and its holder built only when no recycled view is offered;
            // otherwise the holder is read back from the view's tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);

                holder = new ViewHolder();

                holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                // One badge is created per inflated row and attached to its title view; it is
                // reused whenever the row is recycled.
                holder.badgeView = new BadgeView(application, holder.titleView);

                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The arrow style is applied on every bind, recycled rows included.
            UIHelpers.setArrowStyle(holder.arrowView, getContext());

            String title = (String) getItem(i);
            holder.titleView.setText(title);

            // Only the manage row (index 3 when it exists) shows a badge. Every other recycled row
            // hides it explicitly so it does not carry over a stale badge.
            if (i == 3 && titles.size() - pages.size() == 4) {
                // manage booking
                if (badgeCount > 0) {
                    // show badge
                    holder.badgeView.setText("" + badgeCount);
                    holder.badgeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    holder.badgeView.show();
                } else {
                    holder.badgeView.hide();
                }
            } else {
                holder.badgeView.hide();
            }

            return convertView;
        }

    }

    /**
     * Caches one row's views as the view's tag, so recycled rows skip the lookups.
     */
    public static class ViewHolder {
        public TextView titleView;
        public ImageView arrowView;
        public BadgeView badgeView;
    }
}
