// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.components;

import java.util.List;

/** Keeps the legend settings; the stand-in charts draw no legend. */
public class Legend {

    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendHorizontalAlignment { CENTER }

    public enum LegendOrientation { HORIZONTAL }

    public enum LegendForm { SQUARE }

    private boolean mEnabled = true;
    private LegendVerticalAlignment mVerticalAlignment;
    private LegendHorizontalAlignment mHorizontalAlignment;
    private LegendOrientation mOrientation;
    private boolean mDrawInside;
    private LegendForm mForm;
    private float mFormSize;
    private float mTextSize;
    private float mXEntrySpace;
    private List<LegendEntry> mCustom;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        mHorizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        mOrientation = orientation;
    }

    public void setDrawInside(boolean enabled) {
        mDrawInside = enabled;
    }

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    /**
     * Only stores the list; MPAndroidChart also marks the legend as custom, so these entries
     * replace the ones built from the data.
     */
    public void setCustom(List<LegendEntry> entries) {
        mCustom = entries;
    }
}
