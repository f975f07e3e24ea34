// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** Settings and data shared by the two charts. Data may be set from any thread. */
public abstract class Chart<T extends ChartData<? extends IDataSet<?>>> extends View {

    private volatile T mData;
    private final Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private boolean mDrawGridBackground;
    private boolean mPinchZoom;
    private boolean mScaleEnabled = true;
    private float mExtraLeftOffset;
    private float mExtraRightOffset;
    private float mExtraBottomOffset;
    private final RectF mContentRect = new RectF();

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        mData = data;
        // MPAndroidChart's setData leaves the redraw to the caller's invalidate(), while this stub
        // posts one itself.
        postInvalidate();
    }

    public T getData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        // MPAndroidChart recomputes axis ranges and offsets here, while this stub only posts a
        // redraw.
        postInvalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /**
     * The flag is only stored. This stub handles no pinch or scale gestures, which MPAndroidChart
     * does when they are on.
     */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = offset;
    }

    public void setExtraRightOffset(float offset) {
        mExtraRightOffset = offset;
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    /** {smallest x, largest x, largest y (at least 1)} over all entries; null without entries. */
    protected float[] range() {
        T data = getData();
        if (data == null) {
            return null;
        }
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IDataSet<?> set = data.getDataSetByIndex(s);
            synchronized (set) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }
        return minX > maxX ? null : new float[]{minX, maxX, maxY > 0 ? maxY : 1};
    }

    /** The area inside the padding and the extra offsets (in dp) that the entries are scaled to. */
    protected RectF getContentRect() {
        float dp = getResources().getDisplayMetrics().density;
        mContentRect.set(getPaddingLeft() + mExtraLeftOffset * dp, getPaddingTop(),
                getWidth() - getPaddingRight() - mExtraRightOffset * dp,
                getHeight() - getPaddingBottom() - mExtraBottomOffset * dp);
        return mContentRect;
    }
}
