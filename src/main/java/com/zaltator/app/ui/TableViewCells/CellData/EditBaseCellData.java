package com.zaltator.app.ui.TableViewCells.CellData;

import android.text.InputFilter;

/**
 * Model of a text-entry row; the entered text is the value text.
 */
public class EditBaseCellData extends BaseCellData {
    public CharSequence hintText;
    public InputFilter[] inputFilters;
}
