package hk.ralteto.schoolinkdev.adapters;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * A list of titles with an arrow per row.
 */
public class CommonListArrowAdapter extends CustomListArrowAdapter {

    /**
     * Keeps the caller's list itself, so later changes to it show on the next redraw.
     */
    public CommonListArrowAdapter(FragmentActivity activity, ArrayList<String> items) {
        this.activity = activity;
        this.items = items;
    }
}
