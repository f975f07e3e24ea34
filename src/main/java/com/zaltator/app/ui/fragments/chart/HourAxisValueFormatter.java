package com.zaltator.app.ui.fragments.chart;

import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Labels the 24 hourly bars: every sixth hour shows its time ("0:00", "6:00", ...), the others
 * stay blank.
 */
public class HourAxisValueFormatter implements IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int hour = (int) value;
        if (hour % 6 == 0) {
            return StringUtils.format("%d:00", hour);
        }
        return "";
    }
}
