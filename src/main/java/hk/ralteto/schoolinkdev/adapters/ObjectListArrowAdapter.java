package hk.ralteto.schoolinkdev.adapters;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * A list of objects with an arrow per row, each row titled by getLabel.
 */
public abstract class ObjectListArrowAdapter extends CustomListArrowAdapter {

    public ObjectListArrowAdapter(FragmentActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public abstract String getLabel(Object item);
}
