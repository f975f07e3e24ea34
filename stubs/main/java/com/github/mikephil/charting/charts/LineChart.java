// Stand-in for MPAndroidChart, written for this app: only the members it calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Draws each data set as a polyline through its entries, with the renderer's paint. */
public class LineChart extends Chart<LineData> {

    /** Holds the paint the line is drawn with, so the app can set a shader on it. */
    public static class Renderer {

        private final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Paint getPaintRender() {
            return mRenderPaint;
        }
    }

    private final Renderer mRenderer = new Renderer();
    private final Path mPath = new Path();
    /**
     * Stored by the setters below but read by nothing here, whereas MPAndroidChart uses these
     * flags to switch touch gestures, markers, dragging and vertical scaling.
     */
    private boolean mTouchEnabled = true;
    private boolean mDrawMarkers = true;
    private boolean mDragEnabled = true;
    private boolean mScaleYEnabled = true;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Paint paint = mRenderer.getPaintRender();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    public Renderer getRenderer() {
        return mRenderer;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /**
     * Redraws at once with no animation and ignores the duration, unlike MPAndroidChart, whose
     * animateX animates the chart over the given milliseconds.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] range = range();
        if (range == null) {
            return;
        }
        LineData data = getData();
        float minX = range[0], spanX = Math.max(range[1] - minX, 1f), maxY = range[2];
        RectF area = getContentRect();
        Paint paint = mRenderer.getPaintRender();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            synchronized (set) {
                if (set.getEntryCount() < 2) {
                    continue;
                }
                mPath.reset();
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float x = area.left + (e.getX() - minX) / spanX * area.width();
                    float y = area.bottom - Math.max(e.getY(), 0) / maxY * area.height();
                    if (i == 0) {
                        mPath.moveTo(x, y);
                    } else {
                        mPath.lineTo(x, y);
                    }
                }
                paint.setColor(set.getColor(0));
            }
            canvas.drawPath(mPath, paint);
        }
    }
}
