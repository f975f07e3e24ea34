/*
 * Formats Y-axis values as whole numbers through StringsUtils.formate with the pattern "%.0f". An
 * exact zero gets an empty label instead, so the baseline stays unlabeled, and every call is
 * logged.
 */
package com.zaltator.app.ui.fragments.chart;

import android.util.Log;

import com.zaltator.app.utils.StringsUtils;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class ArrayYAxisValueFormatter implements IAxisValueFormatter {
    private static final String TAG = "ArrayYAxisVF";

    @Override
    public String getFormattedValue(float v, AxisBase axis) {

        Log.i(TAG, "getFormattedValue: v = "+v);

        if(v == 0){
            return "";
        }
        return StringsUtils.formate("%.0f",v);
    }
}
