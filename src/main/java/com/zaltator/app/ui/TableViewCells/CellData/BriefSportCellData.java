package com.zaltator.app.ui.TableViewCells.CellData;

/**
 * Model of the day's summary row. progress is the share of the steps goal (0..1); a null unit
 * keeps the unit text of the layout.
 */
public class BriefSportCellData extends BaseCellData {
    public int stepsNum;
    public int calorieNum;
    public float distanceNum;
    public float progress;
    public CharSequence stepUnit;
    public CharSequence calorieUnit;
    public CharSequence distanceUnit;
}
