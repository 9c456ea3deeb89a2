/*
 * Shows a month calendar above a list of that month's events. Both are fed from one map of events
 * grouped by month key. The calendar is a nested Caldroid fragment. The list adapter reads
 * whichever month the calendar currently shows, via getMonthKey. Events arrive from
 * /api/getCalendars. On success the map is replaced, every date with an event gets a coloured
 * background, and both views are refreshed on the UI thread. Changing month only notifies the
 * adapter, so the list recomputes from the new key.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import format.FormatHelper;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.CalendarItem;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalendarMainFragment extends BaseFragment {

    public CaldroidFragment caldroidFragment;

    /**
     * Maps a month key such as "2024-03" to a List of CalendarItem. getCount and getView look it
     * up by getMonthKey, and getDatesWithEventsList flattens all of its values.
     */
    public HashMap itemsByDate;

    public CalendarMainAdapter calendarAdapter = null;

    public ListView calendarListView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitle(R.string.calendar_title);

        // Starts empty so the adapter reports 0 rows until the request succeeds.
        itemsByDate = new HashMap();

        caldroidFragment = new CaldroidFragment();
        Bundle arguments = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based while Caldroid expects 1 to 12. For example, March is 2 in
        // Calendar and is passed as 3.
        arguments.putInt("month", cal.get(Calendar.MONTH) + 1);
        arguments.putInt("year", cal.get(Calendar.YEAR));
        arguments.putBoolean("enableSwipe", true);
        arguments.putBoolean("sixWeeksInCalendar", true);
        arguments.putBoolean("squareTextViewCell", false);
        this.caldroidFragment.setArguments(arguments);
        // The list shows the events of the month the calendar shows.
        caldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
            }

            @Override
            public void onChangeMonth(int month, int year) {
                calendarAdapter.notifyDataSetChanged();
            }
        });

        // The calendar is added with the child fragment manager, so it lives inside this
        // fragment's R.id.calendar1 container.
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, this.caldroidFragment);
        t.commit();

        calendarAdapter = new CalendarMainAdapter();
        // calendarListView was assigned in onViewCreated, which runs before onActivityCreated, so
        // it is set by now.
        calendarListView.setAdapter(calendarAdapter);

        APIHttpClient.getJsonObject("/api/getCalendars", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int statusCode, JsonObject data) {
                // Nothing changes unless the response's "success" flag is true.
                if (data.get("success").getAsBoolean()) {
                    HashMap eventList = CalendarItem.handlJsonArray(data.getAsJsonArray("data"));
                    // The whole map is replaced rather than merged, so months missing from the
                    // response disappear.
                    itemsByDate = eventList;
                    // The marking and refreshing are posted through runOnUiThread, because they
                    // touch views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Refresh, with the days that have events marked
                            for (Object date : CalendarMainFragment.this.getDatesWithEventsList()) {
                                // java.sql.Date.valueOf expects the "yyyy-[m]m-[d]d" form, so each
                                // calendarDate string must use it. Any other form throws
                                // IllegalArgumentException. A date with several events is simply
                                // painted more than once.
                                caldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.calendar_event)),
                                        java.sql.Date.valueOf((String) date));
                            }
                            // refreshView redraws the calendar so the new backgrounds appear. The
                            // adapter is notified so the current month's rows show.
                            caldroidFragment.refreshView();
                            calendarAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            // A failed request is ignored. The calendar stays unmarked and the list keeps its
            // previous rows, which is none on first load.
            @Override
            public void onException(int statusCode, Exception e) {

            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_calendar, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        calendarListView=view.findViewById(android.R.id.list);

    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.calendar_title);
    }

    public static class ViewHolder{
        public TextView eventText;
        public TextView dateText;
    }

    public class CalendarMainAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // A month with no entry in the map yields 0 rows rather than a lookup failure.
            String monthKey = getMonthKey();
            if (itemsByDate.containsKey(monthKey)) {
                List items = (List) itemsByDate.get(monthKey);
                return items.size();
            }
            return 0;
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
                convertView= CalendarMainFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_calendar, parent, false);
                holder=new ViewHolder();
                holder.eventText=convertView.findViewById(android.R.id.text1);
                holder.dateText=convertView.findViewById(R.id.calendarDate);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // getView uses the same month key as getCount, so a position is always within the list
            // whose size was reported.
            List items = (List) itemsByDate.get(getMonthKey());
            CalendarItem item = (CalendarItem) items.get(position);

            holder.eventText.setText(item.calendarEvent);
            holder.dateText.setText(item.calendarDate);

            return convertView;
        }
    }

    /**
     * Builds the key from the calendar's year and month, with the month zero-padded to two digits,
     * e.g. 2024 and 3 give "2024-03". It must match the keys produced by handlJsonArray.
     */
    public final String getMonthKey() {
        CaldroidFragment caldroidFragment = this.caldroidFragment;
        String key = "%02d";
        StringBuilder builder = new StringBuilder().append(caldroidFragment.getYear()).append("-");
        return FormatHelper.appendFormatted(key, new Object[]{caldroidFragment.getMonth()}, builder);
    }

    /**
     * Collects the calendarDate string of every event across all months, in map iteration order,
     * with repeats kept. It reads itemsByDate, which the request callback replaces.
     */
    private ArrayList getDatesWithEventsList() {
        ArrayList dates = new ArrayList();
        Iterator events = this.itemsByDate.entrySet().iterator();
        while (events.hasNext()) {
            Iterator entry = ((List) ((Map.Entry) events.next()).getValue()).iterator();
            while (entry.hasNext()) {
                dates.add(((CalendarItem) entry.next()).calendarDate);
            }
        }
        return dates;
    }
}
