package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that always allows overscroll.
 */
public class UIOverScrollView extends ScrollView {

    /**
     * The field is static, so each constructor call multiplies the shared value by the density
     * again: at density 2, two views give 50 → 100 → 200.
     */
    private static int mMaxOverDistance = 50;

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

    private void initOverDistance() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        float density = dm.density;
        mMaxOverDistance = (int) (mMaxOverDistance * density);

        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY,
                scrollX, scrollY,
                scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY,
                false);   // always used false
    }


}
