// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode { CUBIC_BEZIER }

    private Mode mMode;
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;
    private boolean mDrawFilled;
    private float mLineWidth = 1f;
    private float mValueTextSize;
    private float mFormLineWidth;
    private float mFormSize;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * The mode is stored, but the stub LineChart draws straight segments whatever it is, unlike
     * MPAndroidChart, which curves the line in CUBIC_BEZIER mode.
     */
    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        mDrawFilled = enabled;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public void setFormLineWidth(float width) {
        mFormLineWidth = width;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }
}
