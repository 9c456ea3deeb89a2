package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.view.View;

/**
 * One chart in a grid of charts: it builds its view, or fills the recycled one.
 */
public abstract class ChartItem {

    /**
     * convertView may be null or a view built by another kind of item, so implementations check it
     * before reusing it.
     */
    public abstract View getView(Context context, View convertView);
}
