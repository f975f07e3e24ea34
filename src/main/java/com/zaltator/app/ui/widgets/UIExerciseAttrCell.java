/*
 * Vertical cell of three stacked text views inflated from a layout, where each line's text, color
 * and size can be set from XML attributes or from code. The attribute-reading constructor collects
 * values with defaults, then routes them through the same setters used at runtime. Those setters
 * ignore null text and zero color, so unset attributes leave the layout's own styling in place.
 * Sizes from XML are applied in pixels, while the public size setters use TextView's default
 * scaled-pixel unit.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.wristbandsz3.R;

public class UIExerciseAttrCell extends LinearLayout {
    private TextView textView1, textView2, textView3;


    public UIExerciseAttrCell(Context context) {
        super(context);
        onViewCreated();
    }

    public UIExerciseAttrCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The views must exist before the attribute values below are applied to them.
        onViewCreated();

        CharSequence text1 = null, text2 = null, text3 = null;
        int text1Color = 0, text2Color = 0, text3Color = 0;
        // Each line defaults to 15 sp, converted to pixels to match the pixel unit used when the
        // sizes are applied below.
        int text1Size = UIExerciseAttrCell.sp2px(getContext(), 15), text2Size = UIExerciseAttrCell.sp2px(getContext(), 15), text3Size = UIExerciseAttrCell.sp2px(getContext(), 15);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.UIExerciseAttrCell);
        if (array != null) {
            final int indexCount = array.getIndexCount();
            for (int index = 0; index < indexCount; index++) {
                // Attribute indexes are matched by position in the styleable array. Only
                // attributes present in XML are visited, so the defaults above hold for the rest.
                int attr = array.getIndex(index);
                switch (attr) {
                    case R.styleable.UIExerciseAttrCell_p_text1:
                        text1 = array.getText(attr);
                        break;
                    case R.styleable.UIExerciseAttrCell_p_text1Color:
                        text1Color = array.getColor(attr, text1Color);
                        break;
                    case R.styleable.UIExerciseAttrCell_p_text1Size:
                        text1Size = array.getDimensionPixelSize(attr, text1Size);
                        break;
                    case R.styleable.UIExerciseAttrCell_p_text2:
                        text2 = array.getText(attr);
                        break;
                    case R.styleable.UIExerciseAttrCell_p_text2Color:
                        text2Color = array.getColor(attr, text2Color);
                        break;
                    case R.styleable.UIExerciseAttrCell_p_text2Size:
                        text2Size = array.getDimensionPixelSize(attr, text2Size);
                        break;
                    case R.styleable.UIExerciseAttrCell_p_text3:
                        text3 = array.getText(attr);
                        break;
                    case R.styleable.UIExerciseAttrCell_p_text3Color:
                        text3Color = array.getColor(attr, text3Color);
                        break;
                    case R.styleable.UIExerciseAttrCell_p_text3Size:
                        text3Size = array.getDimensionPixelSize(attr, text3Size);
                        break;
                }
            }
            array.recycle();
        }

        setText1(text1);
        setText1Color(text1Color);
        // Sizes here are in pixels, whether from the 15 sp default or an XML dimension, so the
        // pixel unit prevents a second scaling.
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, text1Size);

        setText2(text2);
        setText2Color(text2Color);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, text2Size);

        setText3(text3);
        setText3Color(text3Color);
        textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, text3Size);
    }

    protected void onViewCreated() {
        // Orientation is set before inflation. The layout is attached to this view, so the three
        // text views become its children.
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(com.oblarel.ominihr.R.layout.view_uiexerciseattrcell, this, true);
        textView1 = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uiexerciseattrcell_textView1);
        textView2 = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uiexerciseattrcell_textView2);
        textView3 = (TextView) findViewById(com.oblarel.ominihr.R.id.view_uiexerciseattrcell_textView3);
    }

    public TextView getTextView1() {
        return textView1;
    }

    public TextView getTextView2() {
        return textView2;
    }

    public TextView getTextView3() {
        return textView3;
    }

    /**
     * Null text leaves the current text unchanged, so a cell with no text1 attribute keeps the
     * layout's text.
     */
    public void setText1(CharSequence text) {
        if (text != null) {
            textView1.setText(text);
        }
    }
    /**
     * Goes through setTextSize(float), which TextView treats as scaled pixels, unlike the
     * constructor. Zero or negative sizes are ignored.
     */
    public void setText1Size(int size) {
        if (size > 0) {
            textView1.setTextSize(size);
        }
    }
    /**
     * Zero means no color, so fully transparent black cannot be set through this method.
     */
    public void setText1Color(int color) {
        if (color != 0) {
            textView1.setTextColor(color);
        }
    }
    public void setText2(CharSequence text) {
        if (text != null) {
            textView2.setText(text);
        }
    }
    public void setText2Size(int size) {
        if (size > 0) {
            textView2.setTextSize(size);
        }
    }
    public void setText2Color(int color) {
        if (color != 0) {
            textView2.setTextColor(color);
        }
    }
    public void setText3(CharSequence text) {
        if (text != null) {
            textView3.setText(text);
        }
    }
    public void setText3Size(int size) {
        if (size > 0) {
            textView3.setTextSize(size);
        }
    }
    public void setText3Color(int color) {
        if (color != 0) {
            textView3.setTextColor(color);
        }
    }






    private static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 15 sp at
     * scaledDensity 1.5 is 22.5, which becomes 23.
     */
    public static int sp2px(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }
}
