// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/** Draws each entry as a plain bar from 0 to its y, in the data set's colour for that index. */
public class BarChart extends Chart<BarData> {

    private final Legend mLegend = new Legend();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawBarShadow;
    private boolean mDrawValueAboveBar;
    private int mMaxVisibleValueCount;
    private String mNoDataText;
    private OnChartValueSelectedListener mListener;
    // x range and bar width of the last draw, to find the tapped bar
    private float mMinX;
    private float mMaxX;
    private float mBarWidth;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * The flag is only stored. MPAndroidChart draws a shadow behind each bar when it is set.
     */
    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleValueCount = count;
    }

    /**
     * MPAndroidChart draws this text when no data is set, but this stub stores it and draws
     * nothing then.
     */
    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    /**
     * MPAndroidChart grows the bars over the given duration, while this stub ignores the duration
     * and just invalidates.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] range = range();
        if (range == null) {
            return;
        }
        BarData data = getData();
        mBarWidth = data.getBarWidth();
        mMinX = range[0] - mBarWidth / 2f;
        mMaxX = Math.max(range[1] + mBarWidth / 2f, mMinX + 1f);
        float maxY = range[2];
        RectF area = getContentRect();
        float scaleX = area.width() / (mMaxX - mMinX);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            synchronized (set) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    float left = area.left + (e.getX() - mBarWidth / 2f - mMinX) * scaleX;
                    float top = area.bottom - Math.max(e.getY(), 0) / maxY * area.height();
                    mBarPaint.setColor(set.getColor(i));
                    canvas.drawRect(left, top, left + mBarWidth * scaleX, area.bottom, mBarPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            BarEntry e = getEntryAt(event.getX());
            if (e != null) {
                // MPAndroidChart passes a Highlight naming the tapped x and data set, but this
                // stub passes an empty one.
                mListener.onValueSelected(e, new Highlight());
            } else {
                mListener.onNothingSelected();
            }
        }
        return true;
    }

    private BarEntry getEntryAt(float touchX) {
        BarData data = getData();
        RectF area = getContentRect();
        if (data == null || mMaxX <= mMinX || area.width() <= 0) {
            return null;
        }
        float x = mMinX + (touchX - area.left) / area.width() * (mMaxX - mMinX);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            synchronized (set) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    if (Math.abs(e.getX() - x) <= mBarWidth / 2f) {
                        return e;
                    }
                }
            }
        }
        return null;
    }
}
