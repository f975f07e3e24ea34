/*
 * Image view that holds a static picture and, separately, a frame-by-frame animation that can be
 * started on demand. The animation is only stored by setAnimationList or setAnimationDrawable.
 * This class does not attach it as the view's image.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class UIAnimationImageView extends AppCompatImageView {

    private AnimationDrawable animationDrawable;
    private Drawable normalDrawable;

    public UIAnimationImageView(Context context) {
        super(context);
    }

    public UIAnimationImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UIAnimationImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startAnimation() {
        // Returns early while the animation is already running, so repeated calls do not restart
        // it. A drawable must have been set first.
        if (animationDrawable.isRunning())
            return;
        animationDrawable.start();
    }

    public void stopAnimation() {
    }

    public void setNormalImageResource(int imageResource) {
        setImageResource(imageResource);
    }

    public void setNormalDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void setAnimationList(int resId) {
        // The resource must inflate to an AnimationDrawable, such as an animation-list, or the
        // cast fails.
        setAnimationDrawable((AnimationDrawable) ContextCompat.getDrawable(getContext(), resId));
    }

    public void setAnimationDrawable(AnimationDrawable animationDrawable) {
        this.animationDrawable = animationDrawable;
    }
}
