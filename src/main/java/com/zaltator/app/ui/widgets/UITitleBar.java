/*
 * Inflates view_uititlebar into itself, reads the titlebar_* attributes once in the constructor,
 * and sends clicks on all three text views through its own onClick to one delegate.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.ominihr.R;

/**
 * Title bar with a left button, a main title and a right button, set from the XML attributes
 * titlebar_*. A click is reported to the delegate with the code 1 (main title), 2 (left) or 4
 * (right). A button with neither text nor icon is hidden.
 */
public class UITitleBar extends RelativeLayout implements View.OnClickListener {

    public interface ITitleBarDelegate {
        void didClickedTitle(View titleButton, int titleType);
    }

    /**
     * Null until setTitleBarDelegate is called; clicks before that are dropped.
     */
    private ITitleBarDelegate titleBarDelegate;

    private TextView leftButton;
    private TextView titleButton;
    private TextView rightButton;

    public UITitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_uititlebar, this, true);
        leftButton = (TextView) findViewById(R.id.view_uititlebar_leftButton);
        titleButton = (TextView) findViewById(R.id.view_uititlebar_titleButton);
        rightButton = (TextView) findViewById(R.id.view_uititlebar_rightButton);
        leftButton.setOnClickListener(this);
        titleButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // Only attributes set in the XML have values; missing text is null and a missing icon is
        // null, which hides that button.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UITitleBar);
        titleButton.setText(typedArray.getText(R.styleable.UITitleBar_titlebar_titleText));
        setButton(leftButton, typedArray.getText(R.styleable.UITitleBar_titlebar_leftText),
                typedArray.getDrawable(R.styleable.UITitleBar_titlebar_leftIcon));
        setButton(rightButton, typedArray.getText(R.styleable.UITitleBar_titlebar_rightText),
                typedArray.getDrawable(R.styleable.UITitleBar_titlebar_rightIcon));
        // The TypedArray must be recycled after its last read; nothing may read from it after this
        // line.
        typedArray.recycle();
    }

    private void setButton(TextView button, CharSequence text, Drawable icon) {
        button.setText(text);
        // The icon sits to the left of the text at its own size.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // A button with text but no icon, or an icon but no text, stays visible.
        button.setVisibility(TextUtils.isEmpty(text) && icon == null ? GONE : VISIBLE);
    }

    public void setTitleBarDelegate(ITitleBarDelegate titleBarDelegate) {
        this.titleBarDelegate = titleBarDelegate;
    }

    /**
     * Shows the drawable as given, so an AnimationDrawable runs once the caller starts it.
     */
    public void setRightTitleDrawable(Drawable drawable) {
        // Keeps the current text and swaps only the icon; passing null when the text is empty
        // hides the right button.
        setButton(rightButton, rightButton.getText(), drawable);
    }

    @Override
    public void onClick(View view) {
        if (titleBarDelegate == null) {
            return;
        }
        // The codes 1, 2 and 4 are distinct bits, so a delegate can test them as flags as well as
        // compare them.
        if (view == titleButton) {
            titleBarDelegate.didClickedTitle(view, 1);
        } else if (view == leftButton) {
            titleBarDelegate.didClickedTitle(view, 2);
        } else if (view == rightButton) {
            titleBarDelegate.didClickedTitle(view, 4);
        }
    }
}
