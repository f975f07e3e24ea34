/*
 * Formats each Y axis value with no decimal places through the "%.0f" pattern, so axis labels show
 * whole numbers.
 */
package com.zaltator.app.ui.fragments.chart;

import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Y axis labels as whole numbers.
 */
public class MyYAxisValueFormatter implements IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return StringUtils.format("%.0f", value);
    }
}
