package com.zaltator.app.ui.TableViewCells.CellData;

/**
 * Model of a summary row showing one number with its unit, e.g. "72 BPM".
 */
public class SportItemCellData extends BaseCellData {
    public int number;
    public String unitText;
}
