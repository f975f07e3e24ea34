/*
 * Turns minute offsets on a 16-hour sleep axis starting at 20:00 into hour-of-day labels, leaving
 * values that are not on the hour blank.
 */
package com.zaltator.app.ui.fragments.chart;

import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class SleepXAxisValueFormatter implements IAxisValueFormatter {
    private static final String TAG = "SleepXFormatter";
    public final static int SLEEP_MINUTES = 60*16;
    private int sleep_start_hour = 20;


    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        int i=(int) value;//把数据转换成int类型

        if(i%60 == 0){
            // The result wraps past midnight. For example, i=300 gives 20+5=25, shown as 1; i=960
            // gives 36, shown as 12.
            int pos=sleep_start_hour + i/60;
            if(pos >= 24){
                pos -= 24;
            }
            return StringUtils.format("%d", pos);
        }else{
            return "";
        }
    }
}
