/*
 * Shows every stored contact record in a list and opens a detail page for the one tapped. The
 * records field is reloaded from ContactRecords.getAllRecords in onResume, and again whenever the
 * push action broadcast arrives while the fragment is resumed. The single RecordsAdapter reads
 * that field directly each time it draws. A tapped record's recordID is handed to
 * ContactRecordsDetailFragment as an argument.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.List;

/**
 * 
 * Display a list of contact records
 * 
 */
public class ContactRecordsListFragment extends BaseListFragment {

    /**
     * Replaced rather than changed in place on refresh; the adapter and the click handler both
     * read this field, so reassigning it and calling notifyDataSetChanged updates the list.
     */
    public List records;
    public RecordsAdapter adapter;

    /**
     * Registered in onResume and unregistered in onPause, so it refreshes the list only while the
     * fragment is resumed.
     */
    public final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("hk.schoolink.push.action")) {
                records = ContactRecords.getAllRecords();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_common_list, null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.setTitleRes(R.string.contact_records_history_title);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(pushReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("hk.schoolink.push.action");
        ((BaseActivity) getActivity()).registerPackageReceiver(pushReceiver, intentFilter);
        records = ContactRecords.getAllRecords();
        // The adapter is created on the first resume; later resumes keep it and only signal that
        // records changed.
        if (adapter == null) {
            this.adapter = new RecordsAdapter();
            this.setListAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        super.onListItemClick(lv, v, position, id);
        // The position indexes records directly, because getItem returns the position rather than
        // the record.
        ContactRecords record = (ContactRecords) records.get(position);
        Fragment fragment = new ContactRecordsDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("recordID", record.recordID);
        fragment.setArguments(bundle);
        this.pushFragment(fragment);
    }

    public class RecordsAdapter extends BaseAdapter {
        RecordsAdapter() {
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // A new row looks up its views once and stores them as its tag, while a recycled row
            // reuses them, so every field below is set on each call to overwrite the previous
            // record's values.
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.listitem_contact_records, parent, false);
                holder = new ViewHolder();
                holder.relatedUserNameView = (TextView) view.findViewById(R.id.relatedUserName);
                holder.contentView = (TextView) view.findViewById(com.quemb.qmbform.R.id.content);
                holder.lastUpdateView = (TextView) view.findViewById(R.id.lastUpdateTime);
                holder.badgeArea = view.findViewById(R.id.badgeArea);
                // Each row owns one BadgeView attached to its badge area, created only when the
                // row is first inflated.
                holder.badgeView = new BadgeView(application, holder.badgeArea);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ContactRecords record = (ContactRecords) records.get(position);
            // Content longer than 20 characters is cut: a 25-character text shows its first 20
            // characters plus "..." (23 in all), while exactly 20 characters are shown whole.
            String contentSummary = record.content.length() > 20 ? record.content.substring(0, 20) + "..." : record.content;
            holder.relatedUserNameView.setText(record.relatedUser);
            holder.contentView.setText(contentSummary);
            holder.lastUpdateView.setText(getString(R.string.general_last_update) + " " + record.lastUpdateTime);
            // Display unread message with a badge on right
            if (!record.isRead()) {
                holder.badgeView.setGravity(21);
                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);
                holder.badgeView.setText(getString(R.string.contact_records_submitted));
                holder.badgeView.show();
            } else {
                // Both branches set the colour and the text and then call show, so a recycled row
                // always shows the state of its current record.
                holder.badgeView.setBadgePosition(7);
                holder.badgeView.setBadgeBackgroundColor(Color.parseColor("#228B22"));
                holder.badgeView.setTextColor(Color.WHITE);
                holder.badgeView.setText(getString(R.string.contact_records_notified));
                holder.badgeView.show();
            }

            return view;
        }
    }

    public static class ViewHolder {
        public TextView relatedUserNameView;
        public TextView contentView;
        public TextView lastUpdateView;
        public BadgeView badgeView;
        public View badgeArea;
    }

}
