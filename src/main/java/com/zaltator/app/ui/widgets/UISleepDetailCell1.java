/*
 * Shows a labelled duration as five text views: name, hour value, hour unit, minute value and
 * minute unit. Their first texts come from XML attributes. The layout and view ids come from
 * com.oblarel.ominihr.R, and the styleable attributes from com.zaltator.wristbandsz3.R. The
 * constructor inflates first and then applies the attributes. Every setter ignores null, so an
 * unset attribute keeps whatever text the layout defines.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltator.wristbandsz3.R;

public class UISleepDetailCell1 extends FrameLayout {

    private TextView nameTextView;
    private TextView hourTextView;
    private TextView hourUnitTextView;
    private TextView minuteTextView;
    private TextView minuteUnitTextView;

    public UISleepDetailCell1(@NonNull Context context) {
        // It delegates with null attrs, so no attribute is read and all views keep their layout
        // text.
        this(context, null);
    }

    public UISleepDetailCell1(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come before the setters below, which skip any view that is still null.
        onViewCreated();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.UISleepDetailCell1);

        // Each text starts as null, so a missing attribute leads to no setText call.
        CharSequence nameText = null;
        CharSequence hourTextViewText = null;
        CharSequence hourUnitTextViewText = null;
        CharSequence minTextViewText = null;
        CharSequence minUnitTextViewText = null;

        if (typedArray != null) {
            int indexCount = typedArray.getIndexCount();
            // getIndexCount and getIndex visit only the attributes actually given, not every entry
            // in the styleable.
            for (int i = 0; i < indexCount; i++) {
                int attr = typedArray.getIndex(i);
                switch (attr) {
                    case R.styleable.UISleepDetailCell1_uisleepdetailcell1_hourText:
                        hourTextViewText = typedArray.getText(attr);
                        break;
                    case R.styleable.UISleepDetailCell1_uisleepdetailcell1_hourUnitText:
                        hourUnitTextViewText = typedArray.getText(attr);
                        break;
                    case R.styleable.UISleepDetailCell1_uisleepdetailcell1_minuteText:
                        minTextViewText = typedArray.getText(attr);
                        break;
                    case R.styleable.UISleepDetailCell1_uisleepdetailcell1_minuteUnitText:
                        minUnitTextViewText = typedArray.getText(attr);
                        break;
                    case R.styleable.UISleepDetailCell1_uisleepdetailcell1_nameText:
                        nameText = typedArray.getText(attr);
                        break;
                }
            }
            // Recycling comes after all values are copied out, because the TypedArray must not be
            // read once recycled.
            typedArray.recycle();
        }

        setNameText(nameText);
        setHourText(hourTextViewText);
        setHourUnitText(hourUnitTextViewText);
        setMinuteText(minTextViewText);
        setMinuteUnitText(minUnitTextViewText);
    }

    private void onViewCreated() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(com.oblarel.ominihr.R.layout.view_uisleepdetail_cell1, this, true);

        nameTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisleepdetail_cell1_nameTextView);
        hourTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisleepdetail_cell1_hourTextView);
        hourUnitTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisleepdetail_cell1_hourUnitTextView);
        minuteTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisleepdetail_cell1_minuteTextView);
        minuteUnitTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisleepdetail_cell1_minuteUnitTextView);
    }

    /**
     * Null text, or a view missing from the layout, leaves the text unchanged. Every setter here
     * uses this guard.
     */
    private void setNameText(CharSequence name) {
        if (name != null && nameTextView != null) {
            nameTextView.setText(name);
        }
    }


    /**
     * Like setMinuteText, this is public for updates at runtime. Passing null cannot clear the
     * text; an empty string does.
     */
    public void setHourText(CharSequence hourTextText) {
        if (hourTextText != null && hourTextView != null) {
            hourTextView.setText(hourTextText);
        }
    }

    private void setHourUnitText(CharSequence hourUnitText) {
        if (hourUnitText != null && hourUnitTextView != null) {
            hourUnitTextView.setText(hourUnitText);
        }
    }

    public void setMinuteText(CharSequence text) {
        if (text != null && minuteTextView != null) {
            minuteTextView.setText(text);
        }
    }

    private void setMinuteUnitText(CharSequence text) {
        if (text != null && minuteUnitTextView != null) {
            minuteUnitTextView.setText(text);
        }
    }
}
