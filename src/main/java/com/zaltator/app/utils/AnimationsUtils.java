/*
 * Both methods drive a custom Animation whose applyTransformation sets the layout height each
 * frame and requests layout. expand measures the natural height first and grows from 1 pixel to
 * it; collapse shrinks from the current measured height to zero, then hides the view. Each lasts
 * DURATION_MS.
 */
package com.zaltator.app.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens and closes a view by animating its height. Visibility tells the state: expand makes the
 * view VISIBLE, collapse ends with it GONE.
 */
public class AnimationsUtils {
    private static final int DURATION_MS = 200;

    /**
     * The listener's onAnimationEnd runs when the view has its full height.
     */
    public static void expand(final View view, Animation.AnimationListener listener) {
        // Measures at the parent's current width with unbounded height to get the natural height,
        // so the parent must already be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame restores WRAP_CONTENT so later content changes resize the view;
                // with targetHeight 200, halfway gives 100.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.max(1, (int) (targetHeight * interpolatedTime));
                view.requestLayout();
            }
        };
        animation.setDuration(DURATION_MS);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    public static void collapse(final View view) {
        // Uses the height from the last layout pass, so the view must have been measured.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // Restoring WRAP_CONTENT after GONE keeps the view hidden while letting the
                    // next expand measure its natural height.
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // With initialHeight 200, halfway gives 200 - 100 = 100.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }
        };
        animation.setDuration(DURATION_MS);
        view.startAnimation(animation);
    }
}
