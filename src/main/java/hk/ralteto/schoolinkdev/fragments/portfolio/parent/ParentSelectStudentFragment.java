/*
 * Lists the parent's related users by name, built once the activity exists; a tap hands the chosen
 * user's userID, as the "userID" argument, to a new PortfolioMainFragment that is pushed on, and
 * the title is set on each resume.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio.parent;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.schoolink.skhycmcj.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.ArrayList;

/**
 * A parent's portfolio entry: picks one of the parent's children, then opens the portfolio home
 * for that child.
 */
public class ParentSelectStudentFragment extends BaseCommonListFragment {

    /**
     * Filled in onActivityCreated and null before it; the adapter shows this same list, so row
     * positions are indexes into it.
     */
    public ArrayList<AppUser> students;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        students = new ArrayList<>(AppUser.getRelatedUsers());
        listView.setAdapter(new ObjectListArrowAdapter(getActivity(), students) {
            @Override
            public String getLabel(Object item) {
                return ((AppUser) item).getName();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // The clicked row's position indexes students directly: tapping the third row sends the
        // third related user's userID.
        args.putInt("userID", students.get(position).userID);
        PortfolioMainFragment fragment = new PortfolioMainFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title is set again whenever this screen comes back to the
        // foreground.
        setTitle(R.string.menu_portfolio);
    }
}
