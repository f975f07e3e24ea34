package com.zaltator.app.ui.TableViewCells.CellData;

import android.text.TextUtils;
import android.util.Log;

import com.zaltator.app.ui.TableViewCells.UIPickerViewCell;

import java.util.Arrays;

/**
 * Model of a picker row: one options column per picker and the selected text of each column.
 * Without a descriptionFunc, description type 1 shows the sum of the selection with the unit
 * (e.g. "175 cm") and type 0 shows the selected option text (e.g. a gender label).
 */
public class PickerCellData extends BaseCellData {
    private static final String TAG = "PickerCellData";

    public String[][] mOptionsArray;
    public String[] selectedValueArray;
    public CharSequence unit;
    public UIPickerViewCell.PickerValueChangedListener valueChangedListener;

    private int descriptionType;

    public void setValueChangedListener(UIPickerViewCell.PickerValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }

    public void setDescriptionTeype(int descriptionType) {
        this.descriptionType = descriptionType;
    }

    /**
     * The columns hold the parts of one number, e.g. {"170", "5"} gives 175.
     */
    public int getIntSumOfValuesArray() {
        int sum = 0;
        for (String value : selectedValueArray) {
            sum += Integer.valueOf(value);
        }
        return sum;
    }

    @Override
    public CharSequence getValueText() {
        if (descriptionFunc != null) {
            return descriptionFunc.description();
        }
        if (descriptionType == 1) {
            return getIntSumOfValuesArray() + " " + unit;
        }
        return TextUtils.join(" ", selectedValueArray);
    }

    public void logSelectedValue() {
        Log.d(TAG, "selectedValueArray = " + Arrays.toString(selectedValueArray));
    }
}
