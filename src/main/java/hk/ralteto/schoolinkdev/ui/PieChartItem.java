/*
 * Supplies one row of a chart list: a vertical LinearLayout holding a PieChart 150 dp tall and a
 * centred two-line caption. Callers fill chartData, centerText and jsonObject before getView,
 * which binds them into a new or recycled layout. A recycled view is reused only when its first
 * child is a PieChart, so a row built for another chart type is not taken for this one.
 */
package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A pie chart of chartData with centerText in its hole, over the course unit's code and name read
 * from jsonObject (the report's JSON).
 */
public class PieChartItem extends ChartItem {

    public PieData chartData;
    public Context context;
    public JsonObject jsonObject;
    public CharSequence centerText;

    @Override
    public View getView(Context context, View convertView) {
        LinearLayout layout;
        // Both checks are needed: a convertView from another ChartItem may be a LinearLayout whose
        // first child is a different chart, and the casts below would then fail.
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildAt(0) instanceof PieChart) {
            layout = (LinearLayout) convertView;
        } else {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
            layout.addView(new PieChart(context), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            layout.addView(title);
        }
        PieChart chart = (PieChart) layout.getChildAt(0);
        chart.setData(chartData);
        chart.setCenterText(centerText);
        ((TextView) layout.getChildAt(1)).setText(field("courseUnitCode") + "\n" + field("courseUnitName"));
        return layout;
    }

    private String field(String name) {
        JsonElement value = jsonObject == null ? null : jsonObject.get(name);
        // A member that is absent, or present as JSON null, reads as an empty string, and a null
        // jsonObject does the same for both fields.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
