/*
 * Cell holding a collapsed UIPickerView that onCellClicked expands or collapses. The
 * PickerCellData model supplies one option array per component and a selectedValueArray that
 * updateValues rewrites from the picker's selected rows. The picker reports to this cell as its
 * delegate. The lock flag ignores those reports until an expand animation ends, and is set again
 * when collapsing starts; accepted changes go on to the model's valueChangedListener.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.PickerCellData;
import com.zaltator.app.ui.widgets.UIPickerView;
import com.zaltator.app.utils.AnimationsUtils;

/**
 * 点击item弹出选择数组中间的某个值
 */

public class UIPickerViewCell extends UITableViewCell implements UIPickerView.DWPickerViewDelegate {
    private UIPickerView pickerView;

    /**
     * True from construction until the first expansion finishes, so selection callbacks before
     * then leave the model alone.
     */
    private boolean lock = true;


    public UIPickerViewCell(Context context) {
        super(context);
        pickerView = new UIPickerView(context);
        pickerView.setDelegate(this);
        pickerView.setVisibility(View.GONE);

        cellContentView.addView(pickerView);
    }

    public void onCellClicked() {
        if (pickerView.getVisibility() == View.GONE) {
            AnimationsUtils.expand(pickerView, expandListener);
        } else {
            // Re-locks before collapsing so callbacks during the collapse do not touch the model.
            lock = true;
            //折叠
            AnimationsUtils.collapse(pickerView);
        }
    }

    @Override
    public void setCellModel(BaseCellData cellModel) {
        if (!(cellModel instanceof PickerCellData)) {
            throw new IllegalArgumentException("the cellModel is not instanceof PickerCellModel.");
        }
        super.setCellModel(cellModel);
    }

    @Override
    public PickerCellData getCellModel() {
        return (PickerCellData) cellModel;
    }

    @Override
    protected void updateCellDisplay() {
        super.updateCellDisplay();
        // The option lists are loaded before the saved selection is applied to them.
        pickerView.initWithOptionsArray(getCellModel().mOptionsArray);
        updatePickerViewSelectedValue();
    }

    /**
     * 更新PickerView选择的文本
     */
    private void updatePickerViewSelectedValue() {
        // A null model or null selection leaves the picker on its current rows.
        if (getCellModel() != null && getCellModel().selectedValueArray != null) {
            pickerView.setValues(getCellModel().selectedValueArray);
        }
    }

    @Override
    public void didSelectedRowInComponent(int row, int component) {
        // Selections made while locked are neither stored nor passed to the listener.
        if (lock) {
            return;
        }
        updateValues();

        // The listener is optional; the model is updated either way.
        if (getCellModel().valueChangedListener != null) {
            getCellModel().valueChangedListener.onPickerValueChanged(row, component);
        }
    }

    public void updateValues() {
        // Writes into the model's own array, which needs at least one entry per component.
        String[] selectedValues = getCellModel().selectedValueArray;

        int componentCount = getCellModel().mOptionsArray.length;

        for (int i = 0; i < componentCount; ++i) {
            // With options {{"1","2"},{"a","b"}} and selected rows 1 and 0, the array becomes
            // {"2","a"}.
            selectedValues[i] = getCellModel().mOptionsArray[i][pickerView.getSelectedRowOfComponent(i)];
        }

        // The value text is rebuilt from the model only after every component is copied.
        setValueText(getCellModel().getValueText());
    }

    private Animation.AnimationListener expandListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Unlocks only after expansion, then reapplies the model's selection so the wheels
            // match it.
            lock = false;
            updatePickerViewSelectedValue();
            getCellModel().logSelectedValue();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    public interface PickerValueChangedListener {
        /**
         * 选择器上的值发生改变
         *
         * @param selectedRow
         * @param component
         */
        void onPickerValueChanged(int selectedRow, int component);
    }
}
