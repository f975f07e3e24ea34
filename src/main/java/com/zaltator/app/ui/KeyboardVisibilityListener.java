/*
 * Detects the soft keyboard opening and closing by watching layout passes of the activity's
 * content root and comparing the visible window frame with the root view's height.
 * setKeyboardListener registers one global layout listener. On each layout pass that listener
 * recomputes the height gap and notifies the caller only when the open or closed state flips.
 */
package com.zaltator.app.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityListener {

    public final void setKeyboardListener(final Activity activity, final OnKeyboardVisibilityListener listener) {
        // Takes the first child of the content frame, so the activity's content view must already
        // be set; otherwise getChildAt(0) returns null and the next line throws.
        final View activityRootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewTreeObserver vto = activityRootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final int DefaultKeyboardDP = 100;


            // Lollipop includes button bar in the root. Add height of button bar (48dp) to maxDiff
            private final int EstimatedKeyboardDP = DefaultKeyboardDP + (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? 48 : 0);

            private final Rect r = new Rect();

            private boolean wasOpened;

            @Override
            public void onGlobalLayout() {
                // Convert the dp to pixels.
                final int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, activityRootView.getResources().getDisplayMetrics());

                activityRootView.getWindowVisibleDisplayFrame(r);

                // The part of the root height not covered by the visible frame. For example, a
                // 1920px root with a 1100px visible frame gives 820, above the Lollipop-and-later
                // threshold of 148dp (444px at density 3), so the keyboard counts as open.
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                boolean isOpen = heightDiff >= estimatedKeyboardHeight;

                // wasOpened starts false, so passes with the keyboard hidden report nothing until
                // it first opens; repeated passes in one state are dropped.
                if (isOpen == wasOpened) {
                    Log.d("Keyboard state", "Ignoring global layout change...");
                    return;
                }

                wasOpened = isOpen;
                listener.onKeyboardVisibilityChanged(isOpen);
            }
        });
    }

    public interface OnKeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }
}
