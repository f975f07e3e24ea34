/*
 * Colors each sleep bar by the stage stored as the entry's data object. Deep uses color 1, light
 * color 0 and wake color 2, while no-sleep gets color 0, which is transparent.
 */
package com.zaltator.app.ui.fragments.chart;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import com.zaltator.protocol.objects.BHSleepInfo;
import java.util.List;

public class SleepBarDataSet extends BarDataSet {

    public SleepBarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    public int getColor(int index) {
        BarEntry entryForIndex = getEntryForIndex(index);
        // An entry without data falls back to the data set's normal per-index color.
        if(entryForIndex.getData() == null){
            return super.getColor(index);
        }
        // the entry data holds the sleep stage
        int stage = (int)entryForIndex.getData();
        // A stage matching no case keeps this default, the light-sleep color.
        int color=mColors.get(0);
        switch (stage){
            case BHSleepInfo.SLEEP_NONE:
                // Color int 0 is fully transparent, so bars for no-sleep stretches are invisible.
                color = 0;
                break;
            case BHSleepInfo.SLEEP_DEEP:
                color = mColors.get(1);
                break;
            case BHSleepInfo.SLEEP_LIGHT:
                color = mColors.get(0);
                break;
            case BHSleepInfo.SLEEP_WAKE:
                color = mColors.get(2);
                break;
        }
        return color;
    }
}
