/*
 * Cell whose body holds a hidden spinner DatePicker that expands on one tap and collapses on the
 * next, with the chosen date shown as the value text. dateValues holds the year, the 1-based month
 * and the day, and is shared by the picker callback, the value text and getSelectedDates. The lock
 * flag stops picker change events from touching dateValues until the expand animation has ended,
 * and is set again as soon as collapsing starts.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.DatePicker;

import com.zaltator.app.ui.TableViewCells.CellData.DatePickerBaseCellData;
import com.zaltator.app.utils.AnimationsUtils;

import java.util.Locale;

/**
 * 选择日期Cell
 */

public class UIDatePickerCell extends UITableViewCell implements DatePicker.OnDateChangedListener {
    private DatePickerBaseCellData datePickerCellData;

    private DatePicker datePicker;
    /**
     * Year, month 1-12, day; DatePicker months are 0-based, hence the -1 when writing to the
     * picker and the +1 when reading from it.
     */
    private int[] dateValues = new int[]{2000, 9, 9};
    /**
     * Starts true so change events from init and updateDate while collapsed are ignored.
     */
    private boolean lock = true;


    public UIDatePickerCell(Context context) {
        super(context);

        datePicker = new DatePicker(context);
        // Registers this cell as the change listener; the default month 9 is passed as 8.
        datePicker.init(dateValues[0], dateValues[1] - 1, dateValues[2], this);
        datePicker.setCalendarViewShown(false);
        datePicker.setVisibility(View.GONE);

        cellContentView.addView(datePicker);


        // A tap anywhere on the cell toggles the picker.
        setOnClickListener(cellOnClickListener);
    }


    public void initializeWithData(DatePickerBaseCellData cellData) {
        if (cellData == null) {
            return;
        }

        this.datePickerCellData = cellData;
        setLeftImage(datePickerCellData.getLeftImage());

        setTitleText(datePickerCellData.titleText);

        // Keeps the very array getDateValues returns, so later picker changes write into that
        // array; it must hold at least three entries.
        dateValues = datePickerCellData.getDateValues();
        updateDatePickerSelectedValue();
        updateValuesText();

        setAccessoryStyle(datePickerCellData.accessoryStyle);
    }

    /**
     * 更新由DatePickerBaseCellData中的dateValues 来更新DatePicker的值
     */
    private void updateDatePickerSelectedValue() {
        if (dateValues != null) {
            datePicker.updateDate(dateValues[0], dateValues[1] - 1, dateValues[2]);
        }
    }

    public void updateValuesText() {
        // The width-4 year is space-padded and the month and day are zero-padded: year 987, month
        // 3, day 5 becomes " 987-03-05".
        String valueText = String.format(Locale.getDefault(), "%4d-%02d-%02d", dateValues[0], dateValues[1], dateValues[2]);
        super.setValueText(valueText);
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Ignores changes while collapsed or still animating open.
        if (lock) {
            return;
        }
        dateValues[0] = year;
        dateValues[1] = monthOfYear + 1;
        dateValues[2] = dayOfMonth;

        Log.d("onDateSelectionChanged", "year = " + year + ",month = " + monthOfYear + ",day = " + dayOfMonth);
        updateValuesText();
    }

    View.OnClickListener cellOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (datePicker.getVisibility() == View.GONE) {
                AnimationsUtils.expand(datePicker, expandListener);
            } else {
                //折叠
                lock = true;
                // Locks before collapsing so events raised during the collapse do not change
                // dateValues.
                AnimationsUtils.collapse(datePicker);
            }
        }
    };

    private Animation.AnimationListener expandListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Unlocks only once fully expanded, then reapplies dateValues so the picker shows the
            // stored date.
            lock = false;
            updateDatePickerSelectedValue();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    public void reloadData() {
        // Re-reads the saved model, replacing dateValues with whatever getDateValues now returns.
        initializeWithData(this.datePickerCellData);
    }

    public int[] getSelectedDates() {
        // Returns the live array, so a caller that changes it also changes the cell's state.
        return dateValues;
    }
}
