/*
 * Lays out a row of NumberPickers, one per column of a two-dimensional options array, and reports
 * selection changes to a delegate as a row and column pair. initWithOptionsArray builds the
 * pickers. It must run before setValues or getSelectedRowOfComponent, since both index into the
 * built pickers. Each picker's id is its column index, which onValueChange passes on as the
 * column.
 */
package com.zaltator.app.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class UIPickerView extends LinearLayout implements NumberPicker.OnValueChangeListener {

    private static final  String TAG = "UIPickerView";
    public interface DWPickerViewDelegate {
        void didSelectedRowInComponent(int row, int component);
    }

    private DWPickerViewDelegate delegate;


    private NumberPicker[] numberPickers;
    private int numOfNumPicker;
    private CharSequence [][] mOptionsArray;

    /**
     * This is the left and right margin of each picker, applied as raw pixels with no density
     * conversion.
     */
    private int marginLR = 20;

    public UIPickerView(Context context) {
        super(context);
    }

    public UIPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelegate(DWPickerViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The tag, and the id set later, both hold the column index. Disabling save-from-parent keeps
     * the parent's state dispatch from saving or restoring these pickers.
     */
    private NumberPicker createNumberPickerWithTag(int tag){
        NumberPicker picker = new NumberPicker(getContext());
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        picker.setSaveFromParentEnabled(false);
        picker.setSaveEnabled(true);
        picker.setTag(tag);

        return picker;
    }

    private LinearLayout.LayoutParams createLiLayoutParams() {
        return new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A null array is only logged. The same array instance is ignored. An empty array is stored
     * and removes the old pickers.
     */
    public void initWithOptionsArray(String [][] optionsArray) {

        if(optionsArray == null){
            Log.w(TAG, "the options array is null");
            return ;
        }

        // A different array replaces the old one and rebuilds every picker. Only the same array
        // instance is skipped, so an equal but separate array still rebuilds.
        if (this.mOptionsArray != null) {
            if (this.mOptionsArray == optionsArray) {
                return;
            }
            this.mOptionsArray = null;
        }
        this.mOptionsArray = optionsArray;
        int length = optionsArray.length;
        if(length == 0) {
            numOfNumPicker = 0;
            removeAllViews();
            return ;
        }
        numOfNumPicker = length;

        if(numberPickers != null){
            numberPickers = null;
        }

        // Each picker's range is 0 to its option count minus one. Its value is therefore the row
        // index into that column's displayed strings.
        numberPickers = new NumberPicker[numOfNumPicker];
        for (int i = 0; i < numOfNumPicker; i++) {
            numberPickers[i] = createNumberPickerWithTag(i);
            numberPickers[i].setOnValueChangedListener(this);
            numberPickers[i].setDisplayedValues(optionsArray[i]);
            numberPickers[i].setMinValue(0);
            numberPickers[i].setMaxValue(optionsArray[i].length - 1);

            numberPickers[i].setId(i);
        }

        initializeSubViews();
    }

    /**
     * All views are removed first, so a rebuild does not stack new pickers beside old ones.
     */
    private void initializeSubViews(){

        setWeightSum(numOfNumPicker);

        setGravity(Gravity.CENTER_HORIZONTAL);
        removeAllViews();

        for( int i = 0; i < numOfNumPicker; i ++){
            LayoutParams layoutParams = createLiLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.leftMargin = layoutParams.rightMargin = marginLR;
            addView(numberPickers[i], layoutParams);
        }
    }

    /**
     * values needs one non-null string per picker, compared with equals against that column's
     * options. The first match sets the picker, and no match leaves it unchanged. For example,
     * options [[a,b],[x,y,z]] with values [b,q] moves the first picker to row 1 and leaves the
     * second alone.
     */
    public void setValues(String []  values){

        if(values == null){
            return ;
        }

        for( int j = 0; j < numOfNumPicker; j ++){

            String str = values[j];
            int subOptionsCount = mOptionsArray[j].length;
            int row = -1;
            for (int i = 0; i < subOptionsCount; i++) {
                if (str.equals(mOptionsArray[j][i])) {
                    row = i;
                    break;
                } else {
                    continue;
                }
            }

            if (row != -1) {
                numberPickers[j].setValue(row);
            }
        }
    }


    /**
     * The value equals the row index because the minimum is 0. A component out of range, or a call
     * before the first build, throws.
     */
    public int getSelectedRowOfComponent(int component) {
        return numberPickers[component].getValue();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // The id was set to the column index during the build, so it is passed on as the
        // component.
        int component = picker.getId();
        if (delegate != null) {
            delegate.didSelectedRowInComponent(newVal, component);
        }

    }

    /**
     * Nothing happens before the first build, when there are no pickers.
     */
    public void setPickerEnabled(boolean enabled) {

        if(numberPickers != null){
            for(NumberPicker picker : numberPickers){
                picker.setEnabled(enabled);
            }
        }
    }


}
