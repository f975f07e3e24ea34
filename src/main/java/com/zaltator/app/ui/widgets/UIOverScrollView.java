/*
 * A ScrollView that keeps over-scroll on and lets content be pulled a fixed, density-scaled
 * distance past its vertical ends.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;

public class UIOverScrollView extends ScrollView {

    /**
     * 50 dp, converted to pixels once by the constructor.
     */
    private int mMaxOverDistance = 50;

    public UIOverScrollView(Context context) {
        super(context);
        initOverDistance();
    }

    public UIOverScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOverDistance();
    }

    public UIOverScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOverDistance();
    }

    /**
     * Each constructor calls this exactly once, so the 50 is scaled only once. Density 2.0 gives
     * 100 px, and density 2.75 gives 137 after truncation.
     */
    private void initOverDistance() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float density = dm.density;
        mMaxOverDistance = (int) (mMaxOverDistance * density);

        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    /**
     * The framework's vertical over-scroll limit is replaced with mMaxOverDistance. The horizontal
     * limit passes through as given.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX, scrollRangeY,
                maxOverScrollX, mMaxOverDistance,
                false);   // always used false
    }


}
