/*
 * Shows one user's portfolio activities for a school year as a list grouped by section, and opens
 * a PortfolioEditRequest screen when an activity row is tapped. onActivityCreated picks the year
 * and user from the arguments and reads whether service-hour totals may be shown. onResume fetches
 * the activities and then the sections, and rebuilds the shared items list on the UI thread. The
 * inner adapter draws that list: a header before each section's rows, approval badges on rows, and
 * for some headers a sum of approved hours. Android's lifecycle runs onCreateView (which sets
 * listView) before onActivityCreated (which sets adapter, user and year), and onResume needs all
 * of them.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRecord;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.util.ArrayList;

public class PortfolioListFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    public ListView listView;
    public PortfolioListAdapter adapter = null;

    public AppUser user;
    /**
     * Filled by onResume's activities callback with one PortfolioRecord per JSON element;
     * onItemClick searches it by activityID to build the edit screen's arguments.
     */
    public ArrayList records;
    public PortfolioYear year;
    /**
     * PortfolioSection objects in server order, reassigned only inside the sections callback;
     * getView reads it for activity rows, which are added only after it is filled.
     */
    public ArrayList sections;
    /**
     * sectionID of the first section whose isStudentUpload is 1. If no section qualifies it keeps
     * its previous value (0 at first); it is passed to the edit screen and decides whether any
     * badges are drawn.
     */
    public int mainSectionId;
    /**
     * Copied from the customer's PortfolioSettings; header subtitles with hour totals appear only
     * when this is true.
     */
    public boolean showServiceHours = false;

    /**
     * Flat row list read directly by the adapter: each section's header entry followed by that
     * section's activity entries. It is final and cleared and refilled in place, so the adapter
     * and the callbacks always work on the same list.
     */
    public final ArrayList items = new ArrayList();

    /**
     * Android recreates fragments through a public no-argument constructor, so inputs arrive
     * through setArguments rather than constructor parameters.
     */
    public PortfolioListFragment()
    {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // With arguments, userID wins over appUser, and if neither key is present user stays null.
        // onResume reads user.userID and year.startYear, so callers must supply year and one of
        // the user keys.
        if (this.getArguments() != null) {
            this.year = (PortfolioYear) this.getArguments().getSerializable("year");

            if (this.getArguments().containsKey("userID")) {
                this.user = AppUser.findUser(this.getArguments().getInt("userID"));
            } else if (this.getArguments().containsKey("appUser")) {
                this.user = (AppUser) this.getArguments().getSerializable("appUser");
            }
        } else {
            this.user = AppUser.getDefaultUser();
        }


        // Created here rather than in onCreateView, but attached to the listView that onCreateView
        // already looked up.
        this.adapter = new PortfolioListAdapter();
        this.listView.setAdapter(this.adapter);

        CustomerInfo customerInfo = CustomerInfo.getDefaultCustomer(this.getActivity());

        // Settings are looked up by the default customer's ID; the flag only affects header
        // subtitles drawn in getView.
        PortfolioSettings portfolioSettings = PortfolioSettings.findByCustomer(customerInfo.customerID);
        this.showServiceHours = portfolioSettings.serviceHourStatsShowToStudentsInApp;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        // The adapter does not override getItemViewType, so BaseAdapter returns 0 for every row
        // and headers pass this test too; a header's code is -1, so it matches only a record whose
        // activityID is -1.
        if (this.adapter.getItemViewType(position) == 0) {

            PortfolioObject fItems = (PortfolioObject) this.adapter.getItem(position);

            // The loop does not stop at the first match, so two records sharing an activityID each
            // push their own PortfolioEditRequest.
            for (int item = 0; item < this.records.size(); item++) {

                if (fItems.code == ((PortfolioRecord) this.records.get(item)).activityID) {

                    PortfolioRecord record = ((PortfolioRecord) this.records.get(item));
                    Bundle bundle = new Bundle();

                    // Numeric fields are sent as decimal strings built with "" +, so the edit
                    // screen must parse them back; a null String field is stored as null.
                    bundle.putString("activityID", "" + record.activityID);
                    bundle.putString("sectionID", "" + record.sectionID);
                    bundle.putString("activityName", record.activityName);
                    bundle.putString("activityNameChi", record.activityNameChi);
                    bundle.putString("activityDescription", record.activityDescription);
                    bundle.putString("activityDescriptionChi", record.activityDescriptionChi);
                    bundle.putString("prizeNameEng", record.prizeNameEng);
                    bundle.putString("prizeNameChi", record.prizeNameChi);
                    bundle.putString("location", record.location);
                    bundle.putString("startYear", "" + record.startYear);
                    // endDate and serviceHours are added only when present, so for a missing value
                    // the key is absent rather than holding "null".
                    if (record.endDate != null) {
                        bundle.putString("endDate", record.endDate.toString());
                    }
                    bundle.putString("endYear", "" + record.endYear);
                    if (record.serviceHours != null) {
                        bundle.putString("serviceHours", record.serviceHours.toString());
                    }
                    bundle.putString("roleID", "" + record.roleID);
                    bundle.putString("approvalTeacherID", "" + record.approvalTeacherID);
                    bundle.putString("approvalStatus", record.approvalStatus);
                    bundle.putString("organization", record.organization);
                    bundle.putString("mainSectionID", "" + this.mainSectionId);

                    // Always a list, empty when the record has no attachments, so the edit screen
                    // can read the key without a null check.
                    ArrayList listStrings = new ArrayList();
                    if (record.attachments != null) {
                        listStrings.addAll(record.attachments);
                    }
                    bundle.putStringArrayList("attachments", listStrings);

                    Fragment fragment = new PortfolioEditRequest();
                    fragment.setArguments(bundle);

                    this.pushFragment(fragment);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the layout's root layout parameters are not applied; the
        // fragment container sizes the view instead.
        View rootView = inflater.inflate(R.layout.list_common_no_padding, null);

        this.listView = (ListView) rootView.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        // A StateListDrawable with no states draws nothing, so pressed rows show no selector
        // highlight.
        this.listView.setSelector(new StateListDrawable());
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Old rows are dropped and the adapter notified before fetching, so stale rows are not
        // shown while requests run and each resume starts from an empty list.
        this.items.clear();
        this.adapter.notifyDataSetChanged();
        this.showProgress(false);

        // fetch data
        this.records = new ArrayList();

        // Sections are requested only after activities arrive, so both lists are complete when
        // rows are built. Both onError handlers are empty, so a failure at either step leaves the
        // list empty.
        PortfolioManager.getActivities(user.userID, this.year.startYear, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement json)
            {
                System.out.println(json);
                JsonArray jsonActivities = json.getAsJsonArray();

                for (int i = 0; i < jsonActivities.size(); i++) {
                    // Each element maps field-by-field to PortfolioRecord through Gson; the order
                    // of records follows the JSON array.
                    PortfolioRecord activity = new Gson().fromJson(jsonActivities.get(i), PortfolioRecord.class);
                    records.add(activity);
                }

                sections = new ArrayList();

                PortfolioManager.getSections(new AppManager.GetJsonCallback() {
                    @Override
                    public void onSuccess(JsonElement json)
                    {

                        // With a null sections response nothing further runs: no rows are added
                        // and hideProgress is not called.
                        if (json != null) {

                            JsonArray jsonSections = json.getAsJsonArray();

                            for (int i = 0; i < jsonSections.size(); i++) {
                                PortfolioSection section = new Gson().fromJson(jsonSections.get(i), PortfolioSection.class);
                                sections.add(section);
                            }

                            // the first section that accepts student uploads is the main section
                            for (int sectionIndex = 0; sectionIndex < jsonSections.size(); sectionIndex++) {
                                // Each section is parsed a second time rather than read from
                                // sections; the break keeps the first match, so with sections 3
                                // (isStudentUpload 0) and 5 (1) mainSectionId becomes 5.
                                PortfolioSection section = new Gson().fromJson(jsonSections.get(sectionIndex), PortfolioSection.class);
                                if (section.isStudentUpload == 1) {
                                    mainSectionId = section.sectionID;
                                    break;
                                }
                            }

                            // Adapter notification and view work must happen on the main thread,
                            // while this callback may not run there.
                            PortfolioListFragment.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    hideProgress();

                                    ArrayList items = PortfolioListFragment.this.items;
                                    for (int i = 0; i < sections.size(); i++) {
                                        PortfolioSection section = (PortfolioSection) sections.get(i);
                                        int sectionID = section.sectionID;
                                        String title = section.getName();

                                        // Header entries use 1 as their first argument, which
                                        // getView treats as a header, and -1 as their code, which
                                        // no normal activityID matches.
                                        PortfolioObject listHeader = new PortfolioObject(1, -1, title, "");
                                        if(section.allowStudentInputHours==1)
                                        {
                                            // selected is reused as a marker: getView shows an
                                            // hours total only under headers whose section allows
                                            // student-entered hours.
                                            listHeader.selected = true;
                                        }
                                        items.add(listHeader);

                                        // Records are scanned once per section, so a record whose
                                        // sectionID matches no section never appears in the list.
                                        for (int j = 0; j < records.size(); j++) {
                                            PortfolioRecord record = (PortfolioRecord) records.get(j);

                                            if (section.sectionID == record.sectionID) {
                                                int activityID = record.activityID;
                                                String activityName = record.getName();
                                                String approvalStatus = record.approvalStatus;
                                                PortfolioObject item = new PortfolioObject(0, activityID, activityName, approvalStatus);
                                                // A record with a null approvalStatus is treated
                                                // as not approved.
                                                if("approved".equals(approvalStatus))
                                                {
                                                    // Only approved hours count toward totals: an
                                                    // approved record with 2.5 hours gets weight 2.5, an
                                                    // approved record with null hours gets 0, and a
                                                    // pending record with 3 hours also gets 0.
                                                    item.weight = record.serviceHours != null ? record.serviceHours : 0.0d;
                                                }else
                                                {
                                                    item.weight = 0.0d;
                                                }
                                                items.add(item);

                                            }
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception error)
                    {

                    }
                });
            }

            @Override
            public void onError(Exception error)
            {

            }
        });
    }

    /**
     * Holds the views of one row; header rows fill title and subTitle, activity rows fill title,
     * container and badge.
     */
    public static class ViewHolder
    {
        public TextView title;
        public TextView subTitle;
        public BadgeView badge;
        public RelativeLayout container;
    }

    public class PortfolioListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return PortfolioListFragment.this.items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return PortfolioListFragment.this.items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater layoutInflat = PortfolioListFragment.this.getActivity().getLayoutInflater();
            PortfolioObject item = (PortfolioObject) this.getItem(position);
            // Assign the data and view items
            PortfolioListFragment.ViewHolder viewHolder = new PortfolioListFragment.ViewHolder();
            int code = item.id;
            // onResume creates only the values 0 and 1; any other value would leave
            // viewHolder.title null when setText runs below.
            if (code != 0) {

                // List Header
                if (code == 1) {

                    convertView = layoutInflat.inflate(R.layout.portfolio_listview_header, parent, false);

                    viewHolder.title = (TextView) convertView.findViewById(R.id.sectionTitle);
                    viewHolder.subTitle = (TextView) convertView.findViewById(R.id.recordSubTitle);
                    viewHolder.subTitle.setVisibility(View.GONE);
                }
            } else {

                convertView = layoutInflat.inflate(R.layout.portfolio_listview_item, parent, false);

                viewHolder.title = (TextView) convertView.findViewById(R.id.recordTitle);
                viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.listitem_container);
                // The badge is attached to the row's container and starts white-on-default; the
                // switch below sets its colours and text or hides it.
                viewHolder.badge = new BadgeView(PortfolioListFragment.this.application, viewHolder.container);
                viewHolder.badge.setTextColor(Color.WHITE);
            }

            if (code == 0) {

                int i = 0;
                // The test uses the main section, not the row's own section, so when the main
                // section needs approval every activity row gets a status badge; otherwise the
                // loop runs to the end and the check below hides the badge.
                for (; i < PortfolioListFragment.this.sections.size(); i++) {

                    PortfolioSection section = (PortfolioSection) PortfolioListFragment.this.sections.get(i);
                    if (section.sectionID == PortfolioListFragment.this.mainSectionId && section.needApproval == 1) {
                        // For activity rows nameChi holds the approval status, set by the fourth
                        // PortfolioObject argument in onResume. A "rejected" record shows no badge.
                        switch (item.nameChi) {
                            case "pendingApproval":
                                viewHolder.badge.setBadgeBackgroundColor(UIHelpers.getColorFromString("#FCE0DF"));
                                viewHolder.badge.setText(PortfolioListFragment.this.getString(R.string.portfolio_pending_approval));
                                viewHolder.badge.setTextColor(UIHelpers.getColorFromString("#F36C68"));
                                viewHolder.badge.show();
                                break;
                            case "approved":
                                viewHolder.badge.setBadgeBackgroundColor(UIHelpers.getColorFromString("#DDF5F1"));
                                viewHolder.badge.setText(PortfolioListFragment.this.getString(R.string.portfolio_approved));
                                viewHolder.badge.setTextColor(UIHelpers.getColorFromString("#48A091"));
                                viewHolder.badge.show();
                                break;
                            default:
                                viewHolder.badge.hide();
                                break;
                        }

                        break;
                    }

                }

                // no section needing approval matched
                if (i >= PortfolioListFragment.this.sections.size()) {
                    viewHolder.badge.hide();
                }

            }


            viewHolder.title.setText(item.nameEng);
            if (code == 1) {

                // Both conditions are needed: the customer setting must allow totals and the
                // section must allow student-entered hours, as marked by selected.
                if(item.selected && PortfolioListFragment.this.showServiceHours)
                {
                    double total = 0d;

                    // Sums weights of the rows after this header up to the next header. Rows of
                    // 2.5, 0 and 1.0 before the next header give a total of 3.5; the last section
                    // sums to the end of the list.
                    for(int i=position+1;i<PortfolioListFragment.this.items.size();i++)
                    {
                        PortfolioObject portfolioObject = (PortfolioObject) PortfolioListFragment.this.items.get(i);
                        if(portfolioObject.id == 1)
                        {
                           break;
                        }else
                        {
                            total+=portfolioObject.weight;
                        }
                    }

                    // The string resource supplies the format pattern, which must take one
                    // floating-point argument for total.
                    String subtitle = String.format(PortfolioListFragment.this.getString(R.string.portfolio_total_service_hours),total);
                    viewHolder.subTitle.setText(subtitle);
                    viewHolder.subTitle.setVisibility(View.VISIBLE);

                }else
                {
                    // Explicitly hidden again because the header layout's subtitle was set GONE at
                    // inflation but this branch documents that headers without totals show only
                    // the title.
                    viewHolder.subTitle.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

}
