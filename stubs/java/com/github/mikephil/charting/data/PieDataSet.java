// Stand-in for MPAndroidChart's PieDataSet (com.github.mikephil.charting), which no registry here
// serves: the slices, their colours (repeated when there are fewer colours than slices) and the
// gap between slices in degrees.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    private final String label;
    private int[] colors = {Color.GRAY};
    private float sliceSpace;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    /**
     * Degrees in this stub; MPAndroidChart takes the slice space in dp.
     */
    public void setSliceSpace(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    public float getSliceSpace() {
        return sliceSpace;
    }
}
