/*
 * Shows a user's portfolio years as swipeable tabs, each holding a PortfolioListFragment for that
 * year. onActivityCreated picks the user, shows progress and asks PortfolioManager for the years.
 * The success callback parses the JSON array in reverse order into years. On the UI thread it then
 * attaches the adapter, links the tab strip and selects a tab. currentPosition, kept current by
 * onPageSelected, makes a later load reselect the last-viewed tab instead of searching for the
 * current year.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.joda.time.DateTime;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import java.util.ArrayList;

public class PortfolioPagerFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * -1 means no tab has been chosen yet, which triggers the current-year search after loading.
     */
    public int currentPosition = -1;
    public ViewPager viewPager;

    public class PortfolioListPageAdapter extends FragmentStatePagerAdapter {
        public PortfolioListPageAdapter(FragmentManager fm) {
          super(fm);
        }

        /**
         * Builds a new list fragment for each position, passing the year and the user as
         * serializable arguments; the state adapter may destroy and rebuild these pages as the
         * user swipes.
         */
        public Fragment getItem(int pos) {
            AppUser appUser = user;

            PortfolioYear portfolioYear = (PortfolioYear) years.get(pos);
            Bundle args = new Bundle();
            args.putSerializable("year", portfolioYear);
            args.putSerializable("appUser", appUser);

            PortfolioListFragment review = new PortfolioListFragment();
            review.setArguments(args);

            return review;
        }

        public int getCount() {
            return years.size();
        }

        public CharSequence getPageTitle(int position) {
            PortfolioYear portfolioYear = (PortfolioYear) years.get(position);

            return portfolioYear.getName();
        }
    }

    public AppUser user;
    public ArrayList years;
    public PortfolioListPageAdapter pagerAdapter;
    public CenterablePageSlidingTabStrip tabStrip;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The default user applies when there are no arguments; a "userID" argument takes
        // precedence over a serialized "appUser".
        user = AppUser.getDefaultUser();
        if (getArguments() != null) {
            if (getArguments().containsKey("userID")) {
                int userID = getArguments().getInt("userID");
                user = AppUser.findUser(userID);
            } else if (getArguments().containsKey("appUser")) {
                user = (AppUser) getArguments().getSerializable("appUser");
            }
        }

        // Replaced with an empty list before the request, so a repeated load does not add to
        // earlier results.
        years = new ArrayList<>();
        showProgress();
        PortfolioManager.getYears(user.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onError(Exception e) {
                // On error the progress indicator is hidden and no adapter is set.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }

            @Override
            public void onSuccess(JsonElement json) {
                JsonArray jsonArray = json.getAsJsonArray();

                // Iterates backwards, so the last server entry becomes tab 0: an array [A, B, C]
                // gives tabs C, B, A.
                for (int i = jsonArray.size() - 1; i >= 0; i--) {
                    // parse the entry at index i as a PortfolioYear
                    PortfolioYear portfolioYear = new Gson().fromJson(jsonArray.get(i), PortfolioYear.class);
                    years.add(portfolioYear);
                }

                // The adapter and views are changed inside runOnUiThread, because the callback may
                // not run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        pagerAdapter = new PortfolioListPageAdapter(getChildFragmentManager());
                        viewPager.setAdapter(pagerAdapter);

                        tabStrip.setViewPager(viewPager);
                        // Example: if the clock's year matches the startYear of the entry at index
                        // 1, tab 1 is selected and stored in currentPosition; if no entry matches,
                        // the last tab is selected and currentPosition stays -1.
                        if (currentPosition == -1) {
                            for (int i = 0; i < years.size(); i++) {
                                PortfolioYear year = (PortfolioYear) years.get(i);
                                // The clock's year is formatted as four digits and compared as
                                // text against startYear in decimal form.
                                String currentYear = new DateTime().toString("yyyy");
                                if (Integer.toString(year.startYear).equals(currentYear)) {
                                    viewPager.setCurrentItem(i);
                                    currentPosition = i;
                                    break;
                                } else if (i == years.size() - 1) {
                                    viewPager.setCurrentItem(i);
                                }
                            }
                        } else
                            viewPager.setCurrentItem(currentPosition);
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_attendance_pager, null);
        // Registering this listener makes every swipe and every setCurrentItem call update
        // currentPosition through onPageSelected.
        viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(this);

        tabStrip = (CenterablePageSlidingTabStrip) v.findViewById(R.id.tabs);

        return v;
    }

    @Override
    public void onPageSelected(int position) {
        // Remembered so the tab can be restored when the years are loaded again.
        currentPosition = position;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_list);
    }

    /**
     * Required by OnPageChangeListener; scroll progress needs no handling here.
     */
    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
