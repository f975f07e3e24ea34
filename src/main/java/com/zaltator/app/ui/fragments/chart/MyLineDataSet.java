/*
 * Colors each line segment by the heart rate of its entry, using the data set's first three
 * colors. Below 80 takes color 0, 80 up to just under 120 takes color 1, and 120 or more takes
 * color 2, so at least three colors must be set.
 */
package com.zaltator.app.ui.fragments.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class MyLineDataSet extends LineDataSet {
    private static final String TAG = "MyLineDataSet";
    public MyLineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    public int getColor(int index) {
        Entry entry = getEntryForIndex(index);
        float heartRate = entry.getY();
        if(heartRate < 80){
            return mColors.get(0);
        }else if(heartRate >= 80 && heartRate < 120){
            return mColors.get(1);
        }else{
            return mColors.get(2);
        }
    }
}
