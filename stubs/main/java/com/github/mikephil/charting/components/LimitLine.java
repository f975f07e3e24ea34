// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/** Keeps the line's settings; the stand-in charts draw no limit lines. */
public class LimitLine {

    public enum LimitLabelPosition { LEFT_TOP }

    private final float mLimit;
    private final String mLabel;
    private float mLineWidth;
    private int mLineColor;
    private LimitLabelPosition mLabelPosition;
    private float mTextSize;
    private Typeface mTypeface;
    private int mTextColor;
    private float mXOffset;
    private float mYOffset;
    private boolean mClicCanvasEnable;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    /**
     * Stores the width as given, where MPAndroidChart clamps it to 0.2 to 12 and converts it from
     * dp to pixels.
     */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        mLabelPosition = position;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setXOffset(float offset) {
        mXOffset = offset;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }

    public void setClicCanvasEnable(boolean enabled) {
        mClicCanvasEnable = enabled;
    }
}
