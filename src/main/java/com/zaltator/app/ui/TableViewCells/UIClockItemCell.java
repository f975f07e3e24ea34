/*
 * One row of the alarm list, with a time title, an index number and a checkbox. setCellModel
 * stores a typed ClockCellModel that both the display refresh and the checkbox click handler use,
 * so user clicks write the checked state straight into the model. In 12-hour mode setTitleText
 * splits the title into two text appearances, one for the clock digits and one for the AM/PM part.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.ClockCellModel;
import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

/**
 * 运动闹钟列表的每一行的布局
 */

public class UIClockItemCell extends UITableViewCell {
    private CheckBox checkBox;
    private TextView indexTextView;

    /**
     * Same object as the base cellModel, kept typed to avoid casting at each use.
     */
    private ClockCellModel clockCellModel;

    public UIClockItemCell(Context context) {
        super(context, R.layout.tableviewcell_clockitem);
    }

    @Override
    protected void inflateCustomCellLayout(int layoutId) {
        super.inflateCustomCellLayout(layoutId);

        leftImageView = (ImageView) findViewById(R.id.tableviewcell_clockitem_leftImageView);
        titleTextView = (TextView) findViewById(R.id.tableviewcell_clockitem_titleTextView);
        indexTextView = (TextView) findViewById(R.id.tableviewcell_clockitem_indexTextView);
        checkBox = (CheckBox) findViewById(R.id.tableviewcell_clockitem_checkBox);
        // A click listener rather than a checked-change listener, so setChecked during a refresh
        // never writes back to the model; only user clicks do.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = checkBox.isChecked();
                // Before any model is set, a click still toggles the box but the state is not
                // recorded anywhere.
                if (clockCellModel != null) {
                    clockCellModel.setChecked(isChecked);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setCellModel(BaseCellData cellModel) {
        // Any other model type throws before anything is stored.
        if (!(cellModel instanceof ClockCellModel)) {
            throw new IllegalArgumentException("the cellModel is not an instanceof ClockCellModel.");
        }
        this.clockCellModel = (ClockCellModel) cellModel;
        super.setCellModel(cellModel);
    }

    @Override
    protected void updateCellDisplay() {
        // clockCellModel must already be set here, so a model has to go through setCellModel
        // before the display is refreshed.
        super.updateCellDisplay();
        indexTextView.setText(StringUtils.format("%d", clockCellModel.clockIndex));
        // Clears any checked-change listener so the setChecked call below cannot trigger one.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(clockCellModel.isChecked());
    }

    @Override
    public void setTitleText(CharSequence text) {
        // Null or empty text passes through unstyled.
        if (TextUtils.isEmpty(text)) {
            super.setTitleText(text);
            return;
        }

        // Times in 24-hour form have no suffix to style.
        if (!BHTimeSystem.getInstance().is12HourSystem()) {
            super.setTitleText(text);
            return;
        }
        int length = text.length();
        // Treats the first five characters as "hh:mm" and index 5 as a separator. For "07:30 AM"
        // (length 8), style0 covers 0..5 ("07:30"), style1 covers 6..8 ("AM"), and the space keeps
        // the default look. Titles of five characters or fewer are shown plain.
        if (length > 5) {
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(getTimeStyle(), 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(getTimeAmPmStyle(), 6, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            super.setTitleText(spannableString);
        } else {
            super.setTitleText(text);
        }
    }

    private TextAppearanceSpan getTimeStyle() {
        return new TextAppearanceSpan(getContext(), R.style.uiclockcell_timeStyle0);
    }

    private TextAppearanceSpan getTimeAmPmStyle() {
        return new TextAppearanceSpan(getContext(), R.style.uiclockcell_timeStyle1);
    }
}
