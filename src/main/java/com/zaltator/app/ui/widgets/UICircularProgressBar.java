/*
 * Custom view that draws a circular progress ring: a full track circle in one color, and over it a
 * rounded arc in a tint color whose sweep is proportional to a progress value from 0 to 1.
 * Defaults are applied first, then overridden from XML attributes. onDraw reads the stored values
 * on each redraw. setProgressWithAnimation drives setProgress through an ObjectAnimator so the arc
 * grows from empty.
 */
package com.zaltator.app.ui.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zaltator.wristbandsz3.R;

public class UICircularProgressBar extends View {

    private int trackColor, tintColor;
    /**
     * Stroke width in pixels, used for both the track and the arc and also to inset the ring
     * radius.
     */
    private int kLineWidth = 20;
    /**
     * Fraction of the ring to fill. The setters keep it in the range 0 to 1.
     */
    private float progress;
    private Paint mPaint;
    private RectF ovalRectF = new RectF();

    public UICircularProgressBar(Context context) {
        this(context, null);
    }

    public UICircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults are set before attributes are read, so any attribute not given in XML keeps its
        // default.
        setDefault();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.UICircularProgressBar);
        if (array != null) {
            final int indexCount = array.getIndexCount();
            for (int index=0; index<indexCount; index++) {
                final int attr = array.getIndex(index);
                switch (attr) {
                    case R.styleable.UICircularProgressBar_ucpb_progress:
                        progress = array.getFloat(attr, 0f);
                        break;
                    case R.styleable.UICircularProgressBar_ucpb_lineWidth:
                        kLineWidth = array.getDimensionPixelSize(attr, 20);
                        break;
                    case R.styleable.UICircularProgressBar_ucpb_tintColor:
                        tintColor = array.getColor(attr, Color.BLUE);
                        break;
                    case R.styleable.UICircularProgressBar_ucpb_trackColor:
                        trackColor = array.getColor(attr, Color.GRAY);
                        break;
                }
            }
            // Typed arrays are pooled and must be recycled after use.
            array.recycle();
        }

        init();
    }

    private void setDefault() {
        trackColor = Color.GRAY;
        tintColor = Color.BLUE;
        kLineWidth = 20;
        progress = 0.5f;
    }

    private void init(){
        mPaint = new Paint();
    }

    // * Functions Setters

    public void setTrackColor(int trackColor) {
        this.trackColor = trackColor;
    }

    public void setTrackColor(ColorStateList trackColorStateList) {
        // A null list falls back to gray. Otherwise the color for the view's current drawable
        // state is taken.
        if (trackColorStateList == null) {
            setTrackColor(Color.GRAY);
        } else {
            trackColor = trackColorStateList.getColorForState(getDrawableState(), 0);
            if (trackColor == Color.TRANSPARENT) {
                setTrackColor(Color.GRAY);
            }
        }
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }

    public void setTintColor(ColorStateList tintColorStateList) {
        if (tintColorStateList == null) {
            setTintColor(Color.BLUE);
        } else {
            tintColor = tintColorStateList.getColorForState(getDrawableState(), 0);
            if (tintColor == Color.TRANSPARENT) {
                setTintColor(Color.BLUE);
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth(), height = getHeight();
        // Uses the smaller side so the ring fits. The circle is centered at (radius, radius), the
        // top-left square of a non-square view.
        int radius = width;
        if (radius != height) {
            radius = Math.min(width, height);
        }
        radius /= 2;

        // Insets by half the stroke so the stroke's outer edge touches the bounds. A 200 by 150
        // view with a 20 px stroke gives radius 75 and r 65.
        int r = radius - kLineWidth/2;

        // == * circle line
        mPaint.setColor(trackColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(kLineWidth);
        // 抗锯齿
        mPaint.setAntiAlias(true);
        canvas.drawCircle(radius, radius, r, mPaint);

        // == * progress line
        mPaint.setStrokeWidth(kLineWidth);
        mPaint.setColor(tintColor);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        ovalRectF.set(radius-r, radius-r, radius+r, radius+r);
        // Starts at -90 degrees, the top, and sweeps clockwise. Progress 0.25 draws a 90 degree
        // arc.
        canvas.drawArc(ovalRectF, -90f, 360 * progress, false, mPaint);  //根据进度画圆弧
    }

    public synchronized float getProgress() {
        return this.progress;
    }
    /**
     * Rejects negative values and clamps values above 1. postInvalidate schedules a redraw and can
     * be called from a non-UI thread.
     */
    public synchronized void setProgress(float progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > 1.0f) {
            progress = 1.0f;
        }
        this.progress = progress;
        postInvalidate();
    }


    public void setProgressWithAnimation(float progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > 1.0f) {
            progress = 1.0f;
        }
        // Stores the target first so it serves as the end value. The animator then calls
        // setProgress by reflection on the property name "progress", always starting from 0 and
        // running for 1000 ms.
        this.progress = progress;

        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", new float[] {0.0f, this.progress});
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        set.playTogether(animator);
        set.start();
    }
}
