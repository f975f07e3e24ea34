package com.zaltator.app.ui.TableViewCells;

/**
 * Position of a row in a UIFakeTableView: the section, then the row inside that section.
 */
public class NSIndexPath {
    public int section;
    public int row;

    public NSIndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }
}
