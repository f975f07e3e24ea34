package com.zaltator.app.ui.TableViewCells.CellData;

/**
 * Model of a date row. The array is {year, month 1-12, day} and the cell writes into it.
 */
public class DatePickerBaseCellData extends BaseCellData {
    private int[] dateValues = new int[]{2000, 1, 1};

    public int[] getDateValues() {
        return dateValues;
    }
}
