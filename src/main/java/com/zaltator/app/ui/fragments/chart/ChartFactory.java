/*
 * Static helpers that configure MPAndroidChart views for the app's step, sleep and heart-rate
 * screens. They share the same font asset, white or gray text and fixed extra offsets. Each init
 * method only sets up axes, legend and gestures on a chart the caller already owns; data must be
 * supplied afterwards. The heart and sleep setups install the formatters HeartXAxisFormatter and
 * SleepXAxisValueFormatter, and fix axis ranges and label counts so those formatters' tick
 * arithmetic lines up. getDaysPassedThisWeek gives the number of days elapsed in a Monday-based
 * week.
 */
package com.zaltator.app.ui.fragments.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.oblarel.ominihr.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ChartFactory {

    /**
     * Extra padding in dp added around every chart's content area, so edge labels and limit-line
     * text are not clipped.
     */
    private static final int EXTRAOFFSETLEFT  = 20;
    private static final int EXTRAOFFSETRIGHT = 20;
    private static final int EXTRAOFFSETBOTTOM= 20;

    public static final int CHART_ANIMATE_Y =1000;

    /**
     * General bar chart: values are drawn above the bars, and there is one white X label per whole
     * step at the bottom. The legend, the description and both Y axes are hidden.
     */
    public static void initBarChartView(Context context, BarChart chart){

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");

        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);

        chart.getDescription().setEnabled(false);

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        chart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        chart.setExtraLeftOffset(EXTRAOFFSETLEFT);
        chart.setExtraRightOffset(EXTRAOFFSETRIGHT);
        chart.setExtraBottomOffset(EXTRAOFFSETBOTTOM);

        XAxis xAxis=chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(tf);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps X labels on whole numbers, so formatters that truncate the value to
        // an int never show the same label twice when zoomed.
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.WHITE);

        IAxisValueFormatter custom = new MyYAxisValueFormatter();

        YAxis leftAxis = chart.getAxisLeft();
        // The left axis is disabled, yet it is still styled. The minimum of 0 keeps bars anchored
        // to a zero baseline, and the 15% top space leaves room for the value labels drawn above
        // the tallest bar.
        leftAxis.setEnabled(false);
        leftAxis.setTypeface(tf);
        leftAxis.setValueFormatter(custom);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setLabelCount(0,true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = chart.getLegend();
        l.setEnabled(false);
    }

    /**
     * Same layout as initBarChartView, but the X axis line is not drawn and the left axis gets no
     * custom value formatter.
     */
    public static void initStepCalendarBarChart(Context context, BarChart chart){

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");

        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);

        chart.getDescription().setEnabled(false);

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        chart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        chart.setExtraLeftOffset(EXTRAOFFSETLEFT);
        chart.setExtraRightOffset(EXTRAOFFSETRIGHT);
        chart.setExtraBottomOffset(EXTRAOFFSETBOTTOM);

        XAxis xAxis=chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTypeface(tf);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.WHITE);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);
        leftAxis.setTypeface(tf);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setLabelCount(0,true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = chart.getLegend();
        l.setEnabled(false);
    }

    /**
     * Daily heart-rate line chart on a fixed grid: X runs 0..144 and Y runs 0..240. It can be
     * dragged and zoomed horizontally only, and horizontal reference lines sit at 80, 120, 160 and
     * 200.
     */
    public static void initHeartLineChart(Context context, LineChart chart){

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");

        // background color
        chart.setDrawGridBackground(false);

        // disable description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setDrawMarkers(false);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        chart.setPinchZoom(false);
        // Scaling stays enabled overall, but Y scaling is off, so pinch and double-tap zoom
        // stretch only the time axis.
        chart.setScaleYEnabled(false);

        chart.setExtraLeftOffset(EXTRAOFFSETLEFT);
        chart.setExtraRightOffset(EXTRAOFFSETRIGHT);
        chart.setExtraBottomOffset(EXTRAOFFSETBOTTOM);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(tf);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setValueFormatter(new HeartXAxisFormatter());
        // With the range forced to 0..144 and 25 forced labels, ticks fall every 6 units (0, 6, …,
        // 144). HeartXAxisFormatter turns each tick into "0", "·", "·", "·", "4", … "24".
        xAxis.setLabelCount(25, true);
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(144f);

        Typeface tf1 = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");

        // The lines at 80 and 120 match the thresholds where MyLineDataSet switches colors, so the
        // color bands line up with these lines. Each label sits at the left, above its line,
        // shifted by the negative offsets.
        LimitLine lm160=new LimitLine(160, "160");
        lm160.setLineWidth(1f);
        lm160.setLineColor(Color.WHITE);
        lm160.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        lm160.setTextSize(10f);
        lm160.setTypeface(tf1);
        lm160.setTextColor(Color.WHITE);
        lm160.setClicCanvasEnable(false);
        lm160.setYOffset(-5);
        lm160.setXOffset(-30);

        LimitLine lm120=new LimitLine(120, "120");
        lm120.setLineWidth(1f);
        lm120.setLineColor(Color.WHITE);
        lm120.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        lm120.setTextSize(10f);
        lm120.setTypeface(tf1);
        lm120.setTextColor(Color.WHITE);
        lm120.setClicCanvasEnable(false);
        lm120.setYOffset(-5);
        lm120.setXOffset(-30);

        LimitLine lm80=new LimitLine(80, "80");
        lm80.setLineWidth(1f);
        lm80.setLineColor(Color.WHITE);
        lm80.setTextColor(Color.WHITE);
        lm80.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        lm80.setTextSize(10f);
        lm80.setTypeface(tf1);
        lm80.setTextColor(Color.WHITE);
        lm80.setClicCanvasEnable(false);
        lm80.setYOffset(-5);
        lm80.setXOffset(-25);

        LimitLine lm200=new LimitLine(200, "200");
        lm200.setLineWidth(1f);
        lm200.setLineColor(Color.WHITE);
        lm200.setTextColor(Color.WHITE);
        lm200.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        lm200.setTextSize(10f);
        lm200.setTypeface(tf1);
        lm200.setTextColor(Color.WHITE);
        lm200.setClicCanvasEnable(false);
        lm200.setYOffset(-5);
        lm200.setXOffset(-30);

        YAxis leftAxis = chart.getAxisLeft();
        // Clearing first keeps repeated init calls on the same chart from stacking duplicate limit
        // lines.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(lm160);
        leftAxis.addLimitLine(lm120);
        leftAxis.addLimitLine(lm80);
        leftAxis.addLimitLine(lm200);
        // A fixed 0..240 range keeps the reference lines in the same place whatever the data
        // holds.
        leftAxis.setAxisMaximum(240f);
        leftAxis.setAxisMinimum(0f);

        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);

        // The axis labels are still laid out but drawn transparent, so the limit-line labels are
        // the only readable Y values.
        leftAxis.setTextColor(Color.TRANSPARENT);

        leftAxis.setDrawLabels(true);
        leftAxis.setLabelCount(0,true);

        // Drawing the limit lines behind the data keeps the heart-rate curve on top where they
        // cross.
        leftAxis.setDrawLimitLinesBehindData(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Sleep timeline bar chart. X runs 0..SLEEP_MINUTES with hour labels, the Y axis is fully
     * hidden, and a custom three-entry legend (light, deep, wake) sits centered below the chart.
     */
    public static void initSleepBarChartView(Context context, BarChart chart){

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");

        // An empty no-data text leaves a chart without data blank instead of showing the library's
        // default message.
        chart.setNoDataText("");
        chart.getDescription().setEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawValueAboveBar(true);

        chart.setMaxVisibleValueCount(60);

        chart.setDrawGridBackground(false);

        chart.setPinchZoom(false);
        // All scaling is off, so the sleep timeline always shows its full range.
        chart.setScaleEnabled(false);

        chart.setExtraLeftOffset(EXTRAOFFSETLEFT);
        chart.setExtraRightOffset(EXTRAOFFSETRIGHT);

        chart.getAxisRight().setEnabled(false);

        chart.setExtraLeftOffset(EXTRAOFFSETLEFT);
        chart.setExtraRightOffset(EXTRAOFFSETRIGHT);


        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(tf);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setGranularity(1f);
        // 17 forced labels over 0..960 minutes put a tick every 60 minutes. Every tick is
        // therefore a multiple of 60 that SleepXAxisValueFormatter turns into an hour.
        xAxis.setLabelCount(17,true);
        xAxis.setAxisMinimum(0);
        xAxis.setAxisMaximum(SleepXAxisValueFormatter.SLEEP_MINUTES);
        xAxis.setValueFormatter(new SleepXAxisValueFormatter());

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(false);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setTypeface(tf);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setLabelCount(0,true);


        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(9f);
        l.setXEntrySpace(4f);

        // Order is light, deep, wake, matching the indices SleepBarDataSet reads (0 light, 1 deep,
        // 2 wake). The data set's colors must be supplied in this same order for bars and legend
        // to agree.
        int[] colors = new int[]{
                R.color.color_sleep_light, R.color.color_sleep_deep,  R.color.color_sleep_wake
        };
        Resources resources = context.getResources();
        String[] titles = new String[]{
                resources.getString(R.string.sleepDetail_LightSleep),
                resources.getString(R.string.sleepDetail_DeepSleep),
                resources.getString(R.string.sleepDetail_Wake)
        };
        ArrayList<LegendEntry> legendEntries=new ArrayList<>();
        // The three arrays are parallel, so index i pairs each title with its color resource.
        for (int i=0;i<3;i++){
            LegendEntry entry=new LegendEntry();
            entry.label = titles[i];
            entry.formColor = context.getResources().getColor(colors[i]);
            legendEntries.add(entry);
        }
        // Custom entries replace the legend the library would otherwise build from the data sets.
        l.setCustom(legendEntries);
    }

    /**
     * Heart-rate line chart for an exercise session. It has the same 0..240 Y range and reference
     * lines as initHeartLineChart, but in gray, with the X axis hidden and no custom X formatter.
     */
    public static void initExerciseHeartLineChart(Context context, LineChart chart){

        // background color
        chart.setDrawGridBackground(false);

        // disable description text
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        chart.setPinchZoom(false);
        chart.setScaleYEnabled(false);

        chart.setExtraLeftOffset(EXTRAOFFSETLEFT);
        chart.setExtraRightOffset(EXTRAOFFSETRIGHT);
        chart.setExtraBottomOffset(EXTRAOFFSETBOTTOM);

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);

        Typeface tf1 = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");

        LimitLine lm160=new LimitLine(160, "160");
        lm160.setLineWidth(1f);
        lm160.setLineColor(Color.GRAY);
        lm160.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        lm160.setTextSize(10f);
        lm160.setTypeface(tf1);
        lm160.setTextColor(Color.GRAY);
        lm160.setClicCanvasEnable(false);
        lm160.setYOffset(-5);
        lm160.setXOffset(-30);

        LimitLine lm120=new LimitLine(120, "120");
        lm120.setLineWidth(1f);
        lm120.setLineColor(Color.GRAY);
        lm120.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        lm120.setTextSize(10f);
        lm120.setTypeface(tf1);
        lm120.setTextColor(Color.GRAY);
        lm120.setClicCanvasEnable(false);
        lm120.setYOffset(-5);
        lm120.setXOffset(-30);

        LimitLine lm80=new LimitLine(80, "80");
        lm80.setLineWidth(1f);
        lm80.setLineColor(Color.GRAY);
        lm80.setTextColor(Color.GRAY);
        lm80.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        lm80.setTextSize(10f);
        lm80.setTypeface(tf1);
        lm80.setClicCanvasEnable(false);
        lm80.setYOffset(-5);
        lm80.setXOffset(-25);

        LimitLine lm200=new LimitLine(200, "200");
        lm200.setLineWidth(1f);
        lm200.setLineColor(Color.GRAY);
        lm200.setTextColor(Color.GRAY);
        lm200.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        lm200.setTextSize(10f);
        lm200.setTypeface(tf1);
        lm200.setClicCanvasEnable(false);
        lm200.setYOffset(-5);
        lm200.setXOffset(-30);

        YAxis leftAxis = chart.getAxisLeft();
        // Clearing first keeps repeated init calls from stacking duplicate limit lines.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(lm160);
        leftAxis.addLimitLine(lm120);
        leftAxis.addLimitLine(lm80);
        leftAxis.addLimitLine(lm200);
        leftAxis.setAxisMaximum(240f);
        leftAxis.setAxisMinimum(0f);

        leftAxis.setDrawZeroLine(false);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);

        leftAxis.setTextColor(Color.TRANSPARENT);

        leftAxis.setDrawLabels(true);
        leftAxis.setLabelCount(0,true);

        leftAxis.setDrawLimitLinesBehindData(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Returns 1 for Monday through 7 for Sunday. This is the number of days elapsed in the current
     * Monday-based week, today included.
     */
    public static int getDaysPassedThisWeek(){
        Calendar cal=Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7 whatever the first day of the week is.
        // Subtracting 1 gives Monday=1 … Saturday=6 but Sunday=0, which is then mapped to 7. For
        // example, a Wednesday gives 4-1=3.
        int day_of_week= cal.get(Calendar.DAY_OF_WEEK)-1;
        return day_of_week == 0? 7:day_of_week;
    }
}
