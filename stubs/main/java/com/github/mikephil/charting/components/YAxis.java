// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /**
     * MPAndroidChart's enum also has INSIDE_CHART.
     */
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private YAxisLabelPosition mPosition;
    private float mSpaceTop;
    private boolean mDrawZeroLine;
    private boolean mDrawTopYLabelEntry = true;

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }
}
