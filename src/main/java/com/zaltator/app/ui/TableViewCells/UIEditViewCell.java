/*
 * Cell with a text field. During inflation the layout's own content, icon, title and EditText
 * views replace the base references. The EditBaseCellData model supplies the hint and optional
 * input filters, getValue reads the typed text, and setValueText writes into the EditText instead
 * of a value label.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.EditBaseCellData;
import com.oblarel.ominihr.R;

/**
 * @desc : 输入框Cell
 */

public class UIEditViewCell extends UITableViewCell {
    private EditText cellEditTextView;

    public UIEditViewCell(Context context) {
        super(context, R.layout.tableviewcell_edition);
    }

    @Override
    protected void inflateCustomCellLayout(int layoutId) {
        super.inflateCustomCellLayout(layoutId);

        // Reassigns fields the base class declared, so base methods that use them act on the views
        // in this layout.
        cellContentView = (LinearLayout) findViewById(R.id.editcell_contentView);
        leftImageView = (ImageView) findViewById(R.id.editcell_imageView);
        titleTextView = (TextView) findViewById(R.id.editcell_tv_title);
        cellEditTextView = (EditText) findViewById(R.id.editcell_editview);
    }

    public void onCellClicked() {
        cellEditTextView.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard if it is hidden and hides it if shown, so a second
        // click can close it again.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public String getValue() {
        // Returns the current typed text, which is empty rather than null when nothing is entered.
        return cellEditTextView.getText().toString();
    }

    @Override
    public EditBaseCellData getCellModel() {
        return (EditBaseCellData) super.getCellModel();
    }

    @Override
    public void setCellModel(BaseCellData cellModel) {
        // Any other model type throws before it is stored.
        if (!(cellModel instanceof EditBaseCellData)) {
            throw new IllegalArgumentException("the cellModel is not instanceof EditCellModel.");
        }
        super.setCellModel(cellModel);
    }

    @Override
    protected void updateCellDisplay() {
        super.updateCellDisplay();
        cellEditTextView.setHint(getCellModel().hintText);
        // Filters are replaced only when the model has some; null keeps the EditText's current
        // filters.
        if (getCellModel().inputFilters != null) {
            cellEditTextView.setFilters(getCellModel().inputFilters);
        }
    }

    @Override
    public void setValueText(CharSequence valueText) {
        // Returns quietly if the EditText has not been looked up yet.
        if (cellEditTextView == null) {
            return;
        }

        // An empty value only resets the hint and does not clear existing text, so earlier input
        // stays visible.
        if (TextUtils.isEmpty(valueText)) {
            cellEditTextView.setHint(getCellModel().hintText);
        } else {
            cellEditTextView.setText(valueText);
        }
    }
}
