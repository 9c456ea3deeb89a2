// Stand-in for MPAndroidChart's PieChart view (com.github.mikephil.charting), which no registry
// here serves: a plain renderer that draws each slice as an arc of the circle in proportion to its
// value, with a dark grey hole holding the centre text (white unless the text's spans colour it;
// shrunk to fit).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private PieData data;
    private CharSequence centerText;

    /**
     * This stub has only this constructor, so it cannot be inflated from XML, unlike
     * MPAndroidChart's PieChart.
     */
    public PieChart(Context context) {
        super(context);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.WHITE);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (data != null) {
            PieDataSet set = data.getDataSet();
            float total = 0;
            for (PieEntry entry : set.getEntries()) {
                total += entry.getValue();
            }
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float start = -90;
            // Slice values and labels are never drawn, unlike MPAndroidChart.
            for (int i = 0; i < set.getEntries().size() && total > 0; i++) {
                float sweep = set.getEntries().get(i).getValue() / total * 360f;
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, start + set.getSliceSpace() / 2, Math.max(0, sweep - set.getSliceSpace()), true, paint);
                start += sweep;
            }
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius / 2, paint);
        if (centerText != null) {
            // Laid out unwrapped, then scaled down to fit the hole when it is larger.
            StaticLayout layout = new StaticLayout(centerText, textPaint, 1 << 14, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            float width = 0;
            for (int i = 0; i < layout.getLineCount(); i++) {
                width = Math.max(width, layout.getLineWidth(i));
            }
            float scale = Math.min(1f, radius / Math.max(1f, Math.max(width, layout.getHeight())));
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(scale, scale);
            canvas.translate(-width / 2, -layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
