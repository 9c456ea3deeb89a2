package hk.ralteto.schoolinkdev.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.ArrayList;

/**
 * A list of titled rows with an arrow (listitem_common_arrow). A subclass may hold more per row in
 * its own view holder, put a badge on the row's title (badgeTarget) and bind each row further.
 */
public class CustomListArrowAdapter extends BaseAdapter {

    public FragmentActivity activity;
    /**
     * Raw list, titled through getLabel, so any item type fits. A subclass must set both fields
     * before the list is shown, or getCount throws.
     */
    public ArrayList items;

    public static class CustomViewHolder {
        public TextView titleView;
        public ImageView arrowView;
        public View badgeTarget;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it names a row only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);
            // createViewHolder lets a subclass use its own holder type. initBadge runs once per
            // inflated row, after the title is found, because badgeTarget starts as the title.
            holder = createViewHolder();
            holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
            holder.badgeTarget = holder.titleView;
            initBadge(holder);
            // The holder stays on the row, so a recycled row skips these lookups.
            convertView.setTag(holder);
        } else {
            holder = (CustomViewHolder) convertView.getTag();
        }
        UIHelpers.setArrowStyle(holder.arrowView, activity);
        holder.titleView.setText(getLabel(items.get(position)));
        // Runs last, so a subclass may change the title or arrow set above.
        bindItem(holder, position);
        return convertView;
    }

    /** The row's title. */
    public String getLabel(Object item) {
        return String.valueOf(item);
    }

    public CustomViewHolder createViewHolder() {
        return new CustomViewHolder();
    }

    public void initBadge(CustomViewHolder holder) {
    }

    public void bindItem(CustomViewHolder holder, int position) {
    }
}
