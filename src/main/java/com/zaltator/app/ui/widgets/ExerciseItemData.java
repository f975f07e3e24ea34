/*
 * Holds the display values of one exercise record and builds the line-chart data for its
 * heart-rate curve. Text fields arrive already formatted. setHeartChartData turns a per-sample
 * heart array into a styled single-series LineData and stores it in heartLineData.
 */
package com.zaltator.app.ui.widgets;

import android.graphics.Color;

import com.zaltator.app.ui.fragments.chart.MyLineDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public class ExerciseItemData {
    public String exerciseName;
    public int iconResId;
    public String exerciseTime;
    public String durationtimeStr;
    public String distanceStr;
    public String calorieStr;

    public int steps, avgStep, highestStep;
    public int avgHeart, highestHeart;

    /**
     * Null until setHeartChartData runs, and replaced on every call.
     */
    public LineData heartLineData;

    public void setHeartChartData(int[] heartArray) {
        ArrayList<Entry> valueArray = new ArrayList<>();
        // With no array, 24 entries get random values from 60 up to but not including 140.
        if (heartArray == null) {
            for (int index = 0; index < 24; index++) {
                float val = (float) (Math.random() * 80) + 60;
                valueArray.add(new Entry(index, val));
            }
        } else {
            // Each sample's array index becomes its x value, so samples are spaced one unit apart
            // in input order.
            for (int index=0, argc = heartArray.length; index < argc; index++) {
                float val = heartArray[index];
                valueArray.add(new Entry(index, val));
            }
        }

        MyLineDataSet heartjumpDataSet = new MyLineDataSet(valueArray, "Heart Rate");
        heartjumpDataSet.setDrawValues(false);
        // Draws a smooth cubic curve with no point circles or value labels, and sets three colors
        // on the series.
        heartjumpDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        heartjumpDataSet.setColors(Color.GREEN, Color.YELLOW, Color.RED);
        heartjumpDataSet.setDrawCircles(false);
        heartjumpDataSet.setLineWidth(2f);
        heartjumpDataSet.setDrawCircleHole(false);
        heartjumpDataSet.setValueTextSize(9f);
        heartjumpDataSet.setDrawFilled(false);

        heartjumpDataSet.setFormLineWidth(1f);
        heartjumpDataSet.setFormSize(15.f);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(heartjumpDataSet);

        heartLineData = new LineData(dataSets);
    }
}
