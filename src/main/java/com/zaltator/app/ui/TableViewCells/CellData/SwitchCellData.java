/*
 * UISwitchViewCell shows this flag on its switch and writes each toggle back into it.
 */
package com.zaltator.app.ui.TableViewCells.CellData;

/**
 * Model of an on/off row.
 */
public class SwitchCellData extends BaseCellData {
    private boolean checked;

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
