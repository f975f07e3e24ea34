/*
 * Labels the heart chart's 0..144 X axis. Values that are multiples of 6 are ticks; a tick whose
 * index i/6 is a multiple of 4 shows that index (0, 4, … 24), other ticks show a middle dot, and
 * other values show nothing.
 */
package com.zaltator.app.ui.fragments.chart;

import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class HeartXAxisFormatter implements IAxisValueFormatter {
    @Override
    public String getFormattedValue(float v, AxisBase axisBase) {
        int i= (int) v;
        if(i %6 == 0){
            int pos = i/6;
            if(pos%4 != 0){
                char chr='·';
                return String.valueOf(chr);
            }
            return StringUtils.format("%d",pos);
        }
        return "";
    }
}
