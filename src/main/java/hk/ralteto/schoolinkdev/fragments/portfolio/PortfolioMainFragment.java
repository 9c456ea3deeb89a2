/*
 * Builds and serves the portfolio menu: fixed entries chosen by the signed-in user's roles and the
 * customer's settings, followed by the titles of stored portfolio pages. Setup runs as a chain of
 * callbacks (sections, then the pending-approval record count, then templates), and only the end
 * of that chain calls loadMenu, which fetches pages and installs the adapter. menuItems is shared
 * by the adapter, loadMenu and onItemClick. Clicks are routed by comparing the row's text with the
 * menu labels, and rows after the fixed entries map to pages by offset. An optional userID
 * argument selects another user whose portfolio is viewed.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.ui.BadgeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * listView, application, pushFragment, setTitle and runOnUiThread are used here without being
 * declared in this class, so they are inherited from BaseCommonListFragment or its ancestors.
 */
public class PortfolioMainFragment extends BaseCommonListFragment implements Serializable {

    /**
     * Caches a row's views in the row's tag so a recycled row skips the findViewById calls; the
     * badge is attached to the title view.
     */
    public class ViewHolder {
        public TextView titleView;
        public ImageView arrowView;
        public BadgeView badgeView;
    }

    public class PortfolioMainAdapter extends BaseAdapter {

        /**
         * Number of records awaiting approval, shown as a badge on the approval row only; it is
         * fixed for the adapter's life, so a new count needs a new adapter.
         */
        public final int pendingCount;

        public PortfolioMainAdapter(int pendingCount) {
            this.pendingCount = pendingCount;
        }

        @Override
        public int getCount() {
            // Reads the fragment's menuItems directly, so the row count matches whatever labels
            // and page titles loadMenu added before the adapter was set.
            return menuItems.size();
        }

        @Override
        public Object getItem(int i) {
            return menuItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since rows have no separate key.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            String text = (String) menuItems.get(i);
            ViewHolder holder = null;
            // Only a fresh row inflates the layout and builds the badge; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_common_arrow, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                holder.badgeView = new BadgeView(application, holder.titleView);
                holder.badgeView.setBadgeBackgroundColor(Color.RED);
                holder.badgeView.setTextColor(Color.WHITE);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The badge is set for each row shown, so a recycled view drops the badge of the row
            // it was built for.
            if (text.equals(getString(R.string.portfolio_approve_student_records))) {
                // A count of zero or less hides the badge, e.g. a count of 3 shows "3" and a count
                // of 0 shows nothing.
                if (pendingCount > 0) {
                    holder.badgeView.setText(Integer.toString(pendingCount));
                    holder.badgeView.show();
                }
                else {
                    holder.badgeView.hide();
                }
            }
            else {
                holder.badgeView.hide();
            }
            UIHelpers.setArrowStyle(holder.arrowView, getContext());

            String title = (String) getItem(i);
            holder.titleView.setText(title);
            return convertView;
        }
    }

    /**
     * loginUser is the default user. viewUser is set only when a userID argument names a user and
     * stays null otherwise, and several click branches use that null check to pick whose ID to
     * pass on.
     */
    public AppUser loginUser, viewUser;
    /**
     * Portfolio pages as returned by findAllPages; their titles follow the fixed entries in
     * menuItems in the same order.
     */
    public List pages;

    /**
     * Row labels. Each fixed label is also the key onItemClick matches, so changing a label here
     * changes routing.
     */
    public ArrayList menuItems;
    /**
     * Set by the templates callback just before loadMenu runs: true when templates load, false
     * when they fail.
     */
    public boolean isReportOrderEnabled = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a userID argument the fragment shows only the signed-in user's own menu.
        if (getArguments() != null && getArguments().containsKey("userID")) {
            viewUser = AppUser.findUser(getArguments().getInt("userID"));
        }

        loginUser = AppUser.getDefaultUser();

        // Both lists are recreated here, so each creation builds the menu from empty.
        menuItems = new ArrayList();
        pages = new ArrayList();

        PortfolioManager.getSections(new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                // On error the chain stops here and loadMenu is not called, so no menu is built.
                e.printStackTrace();
            }

            @Override
            public void onSuccess(final JsonElement response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonArray data = response.getAsJsonArray();
                        boolean hasStudentUpload = false;
                        // Stops at the first section whose isStudentUpload is 1. Together with the
                        // customer flag, that result decides whether the new-request entry is
                        // added.
                        for (int i = 0; i < data.size(); i++) {
                            PortfolioSection section = new Gson().fromJson(data.get(i), PortfolioSection.class);
                            if (section.isStudentUpload == 1) {
                                hasStudentUpload = true;
                                break;
                            }
                        }

                        // Copied to a final local so the nested anonymous callbacks can capture
                        // it.
                        final boolean finalHasStudentUpload = hasStudentUpload;

                        //Load pending approval records count
                        PortfolioManager.getRecordCount(loginUser.userID, new AppManager.GetJsonCallback() {
                            @Override
                            public void onError(Exception e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onSuccess(final JsonElement response) {
                                JsonObject jsonObject = response.getAsJsonObject();
                                // isApprovalTeacher adds the approval entry, and the pending count
                                // feeds the badge on that entry.
                                final boolean isApprovalTeacher = jsonObject.get("isApprovalTeacher").getAsBoolean();
                                final int pendingApprovalRecordCount = jsonObject.get("pendingApprovalRecordCount").getAsInt();

                                // Report order management is only offered when the templates can be loaded
                                PortfolioManager.getTemplates(loginUser.userID, new AppManager.GetJsonCallback() {
                                    @Override
                                    public void onError(Exception e) {
                                        // A template failure still builds the menu, only without
                                        // the report order entry.
                                        isReportOrderEnabled = false;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadMenu(pendingApprovalRecordCount, finalHasStudentUpload, isApprovalTeacher);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(final JsonElement response) {
                                        isReportOrderEnabled = true;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadMenu(pendingApprovalRecordCount, finalHasStudentUpload, isApprovalTeacher);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Appends labels in a fixed order: the signed-in user's student entries, the viewed user's
     * entries, report order, teacher entries, approval. It then loads pages and sets the adapter.
     * It adds to menuItems without clearing, relying on onActivityCreated for a fresh list.
     */
    public final void loadMenu(final int pendingCount, boolean hasStudentUpload, final boolean isApprovalTeacher) {
        CustomerInfo customerInfo = application.getCustomerInfo();
        // Student-side entries for the signed-in user; the new-request entry needs both an upload
        // section and the customer flag.
        if (loginUser.canApplyPortfolio()) {
            menuItems.add(getString(R.string.portfolio_view_record));
            if (hasStudentUpload && customerInfo.portfolioCreateActivityShowToStudentsInApp == true) {
                menuItems.add(getString(R.string.portfolio_new_request));
            }
            if (customerInfo.displayStudentLearningLogs) {
                menuItems.add(getString(R.string.portfolio_view_learning_logbook));
            }

            if (customerInfo.portfolioStudentDescriptionsShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_self_account_chi));
            }

            if (customerInfo.portfolioStudentDescriptionsEngShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_self_account_eng));
            }
        }

        // When the viewed user can apply, their record and self-account entries are added too. If
        // both users qualify, these labels appear twice, and both copies route the same way on
        // click.
        if (viewUser != null && viewUser.canApplyPortfolio()) {
            menuItems.add(getString(R.string.portfolio_view_record));

            if (customerInfo.portfolioStudentDescriptionsShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_self_account_chi));
            }

            if (customerInfo.portfolioStudentDescriptionsEngShowToStudentsInApp) {
                menuItems.add(getString(R.string.portfolio_self_account_eng));
            }
        }

        if (isReportOrderEnabled) {
            menuItems.add(getString(R.string.portfolio_manage_report_order));
        }

        // Teacher-side entries; the teacher logbook entry also depends on the customer's
        // learning-log flag.
        if (loginUser.canManagePortfolio()) {
            menuItems.add(getString(R.string.portfolio_view_student_records));

            if (customerInfo.displayStudentLearningLogs) {
                menuItems.add(getString(R.string.portfolio_teacher_view_learning_logbook));
            }
        }

        if (isApprovalTeacher) {
            menuItems.add(getString(R.string.portfolio_approve_student_records));
        }

        PortfolioManager.getPages(new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                // On failure the list shows only the fixed entries.
                listView.setAdapter(new PortfolioMainAdapter(pendingCount));
            }

            @Override
            public void onSuccess() {
                // pages is replaced before its titles are appended, so the offset in onItemClick
                // uses the same list whose titles fill the rows.
                pages = PortfolioPages.findAllPages();

                runOnUiThread(new Runnable() {
                    public void run() {
                        if (pages.size() > 0) {
                            for (int i = 0; i < pages.size(); i++) {
                                PortfolioPages pages1 = (PortfolioPages) pages.get(i);
                                menuItems.add(pages1.getPageTitle());
                            }
                        }

                        listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
                        // The PortfolioMainAdapter set last is the one the list keeps, and it
                        // gives the approval row its badge.
                        listView.setAdapter(new PortfolioMainAdapter(pendingCount));
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Taps while offline are ignored with no message.
        if (!application.isNetworkAvailable()) {
            return;
        }

        if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_new_request))) {
            // Removes the stored prizesList entry from the activity's private preferences. commit
            // writes synchronously, so the entry is gone before the new-request screen is pushed.
            android.content.SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
            settings.edit().remove("prizesList").commit();

            PortfolioNewRequest portfolioMainPage = new PortfolioNewRequest();
            pushFragment(portfolioMainPage);
        } else if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_view_record))) {
            PortfolioPagerFragment portfolioPagerFragment = new PortfolioPagerFragment();

            // Only a viewed user's ID is passed; otherwise the pager gets no arguments.
            if (viewUser != null) {
                Bundle args = new Bundle();
                args.putInt("userID", viewUser.userID);
                portfolioPagerFragment.setArguments(args);
            }

            pushFragment(portfolioPagerFragment);
        } else if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_self_account_chi))) {
            SelfAccountViewFragment portfolioSelfaccountview = new SelfAccountViewFragment();
            Bundle args = new Bundle();

            // viewUserID falls back to the signed-in user's ID, so the screen always receives both
            // IDs.
            if (viewUser != null) {
                args.putInt("viewUserID", viewUser.userID);
                args.putInt("loginUserID", loginUser.userID);
            } else {
                args.putInt("viewUserID", loginUser.userID);
                args.putInt("loginUserID", loginUser.userID);
            }
            portfolioSelfaccountview.setArguments(args);
            pushFragment(portfolioSelfaccountview);
        } else if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_self_account_eng))) {
            SelfAccountViewEngFragment portfolioSelfaccountviewEng = new SelfAccountViewEngFragment();
            Bundle args = new Bundle();

            if (viewUser != null) {
                args.putInt("viewUserID", viewUser.userID);
                args.putInt("loginUserID", loginUser.userID);
            } else {
                args.putInt("viewUserID", loginUser.userID);
                args.putInt("loginUserID", loginUser.userID);
            }
            portfolioSelfaccountviewEng.setArguments(args);
            pushFragment(portfolioSelfaccountviewEng);
        } else if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_view_student_records))) {
            PortfolioClassFragment portfolioClassFragment = new PortfolioClassFragment();
            pushFragment(portfolioClassFragment);
        } else if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_manage_report_order))) {
            ManageReportOrderFragment manageReportOrderFragment = new ManageReportOrderFragment();
            Bundle args = new Bundle();

            if (viewUser != null) {
                args.putInt("viewUserID", viewUser.userID);
                args.putInt("loginUserID", loginUser.userID);
            } else {
                args.putInt("viewUserID", loginUser.userID);
                args.putInt("loginUserID", loginUser.userID);
            }
            manageReportOrderFragment.setArguments(args);
            pushFragment(manageReportOrderFragment);
        } else if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_view_learning_logbook))) {
            PortfolioLearningLogbookFragment portfolioLearningLogbookFragment = new PortfolioLearningLogbookFragment();
            pushFragment(portfolioLearningLogbookFragment);
        } else if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_teacher_view_learning_logbook))) {
            PortfolioTeacherLearningLogbookFragment portfolioTeacherLearningLogbookFragment = new PortfolioTeacherLearningLogbookFragment();
            pushFragment(portfolioTeacherLearningLogbookFragment);
        } else if (((String) menuItems.get(i)).equals(getString(R.string.portfolio_approve_student_records))) {
            pushFragment(new PortfolioTeacherApprovalFragment());
        } else {
            // Pages are listed after the fixed menu entries
            PortfolioPages selectedPage = (PortfolioPages) pages.get(i - (menuItems.size() - pages.size()));
            List subPages = PortfolioPages.findSubPages(selectedPage.pageID);
            // Pages with children open a list keyed by parentPageID; pages without children open
            // directly by pageID.
            if (subPages.size() > 0) {
                PortfolioPageListFragment portfolioPageListFragment = new PortfolioPageListFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("parentPageID", selectedPage.pageID);
                portfolioPageListFragment.setArguments(bundle);
                pushFragment(portfolioPageListFragment);
            } else {
                PortfolioPagesFragment portfolioPagesFragment = new PortfolioPagesFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("pageID", selectedPage.pageID);
                portfolioPagesFragment.setArguments(bundle);
                pushFragment(portfolioPagesFragment);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String title;
        // The customer's portfolio settings may give the menu its own name; without settings the
        // default menu string is used.
        PortfolioSettings settings = PortfolioSettings.findByCustomer(application.getCustomerInfo().customerID);
        if (settings != null) {
            title = settings.getMenuName();
        } else {
            title = getString(R.string.menu_portfolio);
        }

        // When viewing another user, the title becomes the menu name, then " - ", then that user's
        // name.
        if (viewUser == null) {
            setTitle(title);
        } else {
            StringBuilder builder = new StringBuilder(title);
            builder.append(" - ");
            builder.append(viewUser.getName());
            setTitle(builder.toString());
        }
    }
}
