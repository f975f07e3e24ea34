/*
 * Extends the base row with four text views for the sleep time. The base constructor inflates
 * tableviewcell_sleep and calls the override below, which finds these views. updateCellDisplay
 * first fills the base views, then writes hours and minutes as integers next to their unit texts.
 * A model of another type leaves the four views unchanged.
 */
package com.zaltator.app.ui.TableViewCells;

import android.content.Context;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.CellData.SportSleepItemCellData;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

/**
 * Sleep summary row: icon, hours and minutes with their units.
 */
public class UITableViewCellSleep extends UITableViewCell {
    /**
     * No initializers here: these are assigned during the super constructor and an initializer
     * would null them again.
     */
    private TextView hourTextView;
    private TextView hourUnitTextView;
    private TextView minuteTextView;
    private TextView minuteUnitTextView;

    public UITableViewCellSleep(Context context) {
        super(context, R.layout.tableviewcell_sleep);
    }

    @Override
    protected void inflateCustomCellLayout(int layoutId) {
        super.inflateCustomCellLayout(layoutId);
        hourTextView = (TextView) findViewById(R.id.tableviewcell_sleep_hourTextView);
        hourUnitTextView = (TextView) findViewById(R.id.tableviewcell_sleep_hourUnitTextView);
        minuteTextView = (TextView) findViewById(R.id.tableviewcell_sleep_minuteTextView);
        minuteUnitTextView = (TextView) findViewById(R.id.tableviewcell_sleep_minuteUnitTextView);
    }

    @Override
    protected void updateCellDisplay() {
        super.updateCellDisplay();
        // Guards the cast; setCellModel accepts any BaseCellData.
        if (cellModel instanceof SportSleepItemCellData) {
            SportSleepItemCellData data = (SportSleepItemCellData) cellModel;
            // With sleepHour 7 and sleepMinute 17 the views read "7" and "17".
            hourTextView.setText(StringUtils.format("%d", data.sleepHour));
            hourUnitTextView.setText(data.sleepHourUnitText);
            minuteTextView.setText(StringUtils.format("%d", data.sleepMinute));
            minuteUnitTextView.setText(data.sleepMinuteUnitText);
        }
    }
}
