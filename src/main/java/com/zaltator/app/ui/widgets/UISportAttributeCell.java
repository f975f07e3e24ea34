/*
 * Displays one sport attribute as three texts (name, value and unit) inflated into this
 * LinearLayout. The XML constructor collects the three strings from custom attributes and hands
 * them to the public setters, which callers also use to update the cell later. Each setter ignores
 * null, so an attribute left out of the XML keeps the layout's default text.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.wristbandsz3.R;

public class UISportAttributeCell extends LinearLayout {
    private TextView attrNameTextView;
    private TextView attrValueTextView;
    private TextView attrUnitTextView;

    public UISportAttributeCell(Context context) {
        super(context);
        onViewCreated();
    }

    public UISportAttributeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflate before reading attributes so the setters below have views to write into.
        onViewCreated();
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.UISportAttributeCell);
        if (ta != null) {
            int count = ta.getIndexCount();
            CharSequence sportName = null;
            CharSequence sportValue = null;
            CharSequence sportUnit = null;
            for (int i = 0;i < count;i ++) {
                int index = ta.getIndex(i);
                // Cases follow the styleable indices as marked inline: 0 is the name, 1 the unit
                // and 2 the value. The order of the cases here does not matter.
                switch (index) {
                    case R.styleable.UISportAttributeCell_usac_name:
                        sportName = ta.getText(index);
                        break;
                    case R.styleable.UISportAttributeCell_usac_value:
                        sportValue = ta.getText(index);
                        break;
                    case R.styleable.UISportAttributeCell_usac_unit:
                        sportUnit = ta.getText(index);
                        break;
                }
            }

            // Setters run after all reads are done, and the TypedArray is recycled last.
            setSportName(sportName);
            setSportValue(sportValue);
            setSportUnit(sportUnit);
            ta.recycle();
        }

    }

    private void onViewCreated() {
        LayoutInflater.from(getContext()).inflate(com.oblarel.ominihr.R.layout.view_uisportattibute_cell, this, true);
        attrNameTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisportattribute_cell_attrNameTextView);
        attrValueTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisportattribute_cell_attrValueTextView);
        attrUnitTextView = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uisportattribute_cell_attrUnitTextView);
    }

    /**
     * Needs the layout to be inflated first. Null input does nothing rather than clearing the
     * text.
     */
    public void setSportName(@Nullable CharSequence sportname) {
        if (sportname != null) {
            attrNameTextView.setText(sportname);
        }
    }

    public void setSportValue(@Nullable CharSequence sportValue) {
        if (sportValue != null) {
            attrValueTextView.setText(sportValue);
        }
    }

    public void setSportUnit(@Nullable CharSequence sportUnit) {
        if (sportUnit != null) {
            attrUnitTextView.setText(sportUnit);
        }
    }
}
