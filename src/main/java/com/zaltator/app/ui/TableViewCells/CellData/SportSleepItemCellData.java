package com.zaltator.app.ui.TableViewCells.CellData;

/**
 * Model of the sleep summary row, e.g. "7 h 17 min".
 */
public class SportSleepItemCellData extends BaseCellData {
    public int sleepHour;
    public int sleepMinute;
    public String sleepHourUnitText;
    public String sleepMinuteUnitText;
}
