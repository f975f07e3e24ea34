package com.zaltator.app.ui.fragments.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

/**
 * The heart-rate line chart of the detail screen, inflated from XML; set up by ChartFactory.
 */
public class MyLineChart extends LineChart {
    public MyLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
