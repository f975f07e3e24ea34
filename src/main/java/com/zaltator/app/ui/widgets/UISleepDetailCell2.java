/*
 * Shows a label and a time in a two-text cell inflated into this FrameLayout. The XML constructor
 * reads both strings from custom attributes and passes them through the same setters used at
 * runtime, so declared and assigned values are treated alike. In 12-hour mode the time is split
 * into a clock part and an AM/PM suffix with separate text appearances. In 24-hour mode it is
 * shown as given.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.wristbandsz3.R;

public class UISleepDetailCell2 extends FrameLayout {

    private TextView nameTextView;
    private TextView timeTextView;

    public UISleepDetailCell2(@NonNull Context context) {
        this(context, null);
    }

    public UISleepDetailCell2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first because the setters at the end of this constructor write into
        // the text views it looks up.
        onViewCreated();
        CharSequence name = null;
        CharSequence time = null;
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.UISleepDetailCell2);
        if (ta != null) {
            int count = ta.getIndexCount();
            for (int i = 0;i < count;i ++) {
                int index = ta.getIndex(i);
                // Indices are positions in the styleable array. Per the inline comments, 0 is the
                // name and 1 the time, and any other index is ignored.
                switch (index) {
                    case R.styleable.UISleepDetailCell2_usdc2_nameText:
                        name = ta.getText(index);
                        break;
                    case R.styleable.UISleepDetailCell2_usdc2_timeText:
                        time = ta.getText(index);
                        break;
                }
            }
            // Recycled only after every read, since the TypedArray must not be used once recycled.
            ta.recycle();
        }
        setNameText(name);
        setTimeText(time);
    }

    private void onViewCreated() {
        LayoutInflater.from(getContext()).inflate(com.oblarel.ominihr.R.layout.view_uisleepdetail_cell2, this,true);
        nameTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisleepdetail_cell2_nameTextView);
        timeTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisleepdetail_cell2_timeTextView);
    }

    /**
     * Null leaves whatever text the layout already holds.
     */
    private void setNameText(@Nullable CharSequence text) {
        if (text != null && nameTextView != null) {
            nameTextView.setText(text);
        }
    }

    public void setTimeText(@Nullable CharSequence text) {
        // 24-hour mode passes the text through untouched and skips null.
        if (!BHTimeSystem.getInstance().is12HourSystem()){
            if (text != null && timeTextView != null) {
                timeTextView.setText(text);
            }
            return ;
        }

        // In 12-hour mode, null or empty text shows a placeholder instead.
        if (TextUtils.isEmpty(text)){
            timeTextView.setText("--");
            return;
        }

        // "hh:mm AM" - style the time part and the AM/PM suffix separately
        int length = text.length();
        // Assumes the shape "hh:mm AM". For "07:30 PM" (length 8), range 0–5 covers "07:30" with
        // the clock style, the space at index 5 stays unstyled, and 6–8 covers "PM" with the
        // suffix style. Text of five characters or fewer has no suffix and is shown plain.
        if (length > 5){
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(getTimeStyle(), 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(getTimeAMStyle(), 6, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            timeTextView.setText(spannableString);
        }else {
            timeTextView.setText(text);
        }

    }

    /**
     * Builds a new span on every call, so each SpannableString gets its own instance.
     */
    private TextAppearanceSpan getTimeStyle(){
        return new TextAppearanceSpan(getContext(), com.oblarel.ominihr.R.style.uisleepdetailcell2_timeStyle0);
    }

    private TextAppearanceSpan getTimeAMStyle(){
        return new TextAppearanceSpan(getContext(), com.oblarel.ominihr.R.style.uisleepdetailcell2_timeStyle1);
    }


}
