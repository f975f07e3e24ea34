/*
 * Extends the base row with a number view and a unit view. The base constructor inflates
 * tableviewcell_sportitem and calls the override below to find them. updateCellDisplay fills the
 * base views, then shows number as an integer beside unitText, e.g. 72 and "BPM".
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.CellData.SportItemCellData;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

/**
 * Summary row with an icon and one number with its unit, e.g. the latest heart rate.
 */
public class UITableViewCellSportItem extends UITableViewCell {
    /**
     * Left without initializers because they are set during the super constructor.
     */
    private TextView numberTextView;
    private TextView unitTextView;

    public UITableViewCellSportItem(Context context) {
        super(context, R.layout.tableviewcell_sportitem);
    }

    @Override
    protected void inflateCustomCellLayout(int layoutId) {
        super.inflateCustomCellLayout(layoutId);
        numberTextView = (TextView) findViewById(R.id.tableviewcell_sportitem_numberTextView);
        unitTextView = (TextView) findViewById(R.id.tableviewcell_sportitem_unitTextView);
    }

    @Override
    protected void updateCellDisplay() {
        super.updateCellDisplay();
        // Other model types only get the base fields drawn.
        if (cellModel instanceof SportItemCellData) {
            SportItemCellData data = (SportItemCellData) cellModel;
            numberTextView.setText(StringUtils.format("%d", data.number));
            unitTextView.setText(data.unitText);
        }
    }
}
