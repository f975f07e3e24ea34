/*
 * Shows one day's sleep as a bar chart of per-slot sleep states, plus cells for total, deep and
 * light sleep in hours and minutes, wake minutes, and the start and end times. onViewCreated binds
 * the views and the three chart colours, and seeds the date bar from the
 * SportsFragment.EXTRA_TIME_MILLIES argument when arguments are present; onFragmentCreated then
 * starts the first load. Each date change starts a worker thread that takes today's info from the
 * data manager, or decodes a past day's stored bytes from the SQLite helper, and hands it to
 * setSleepActionInfo. setSleepActionInfo posts the chart and cell updates to the UI thread. It
 * drops the result when the thread's interrupt flag is set or a newer load has replaced
 * processingDataThread.
 */
package com.zaltator.app.ui.fragments;

import com.zaltator.app.ui.fragments.chart.ChartFactory;
import com.zaltator.app.ui.fragments.chart.SleepBarDataSet;
import com.zaltator.app.ui.fragments.chart.SleepXAxisValueFormatter;
import com.zaltator.app.ui.widgets.UIDateSelectionBar;
import com.zaltator.app.ui.widgets.UISleepDetailCell1;
import com.zaltator.app.ui.widgets.UISleepDetailCell2;
import com.zaltator.app.ui.widgets.UISportAttributeCell;
import com.zaltator.protocol.core.BHSQLiteOpenHelper;
import com.zaltator.protocol.objects.BHSleepInfo;
import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.oblarel.ominihr.R;

import java.util.ArrayList;

public class SleepDetailFragment extends BaseFragment implements UIDateSelectionBar.IOnDateSelectionChangedListener{
    private static final String TAG = SleepDetailFragment.class.getSimpleName();

    private UIDateSelectionBar dateSelectionBar;
    /**
     * The most recent load thread. It is assigned inside the synchronized onDateSelectionChanged,
     * and setSleepActionInfo compares it with the current thread to discard stale loads.
     */
    private Thread processingDataThread;
    private BarChart barChartView;
    private String chartSetName;
    /**
     * Three colours handed to the data set, in the order light, deep, wake.
     */
    private int[] chartSetColors;

    private UISleepDetailCell1 totalSleepTimeCell;
    private UISleepDetailCell1 deepSleepTimeCell;
    private UISleepDetailCell1 lightSleepTimeCell;
    private UISleepDetailCell2 sleepStartFromCell;
    private UISleepDetailCell2 sleepEndOfCell;
    private UISportAttributeCell wakeTimeCell;


    @Override
    protected int onCreateView() {
        return R.layout.fragment_sleepdetail;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();

        this.dateSelectionBar = (UIDateSelectionBar) this.findViewById(R.id.fragment_sleepdetail_dateSelectionBar);
        this.dateSelectionBar.setDateSelectionBarDelegate(this);
        // Without arguments the bar keeps whatever date it already holds. Bundle.getLong yields 0
        // when the key is absent.
        if (this.getArguments()!=null){
            long nowTimeInMillis = this.getArguments().getLong(SportsFragment.EXTRA_TIME_MILLIES);
            this.dateSelectionBar.initializeWithDate(nowTimeInMillis);
        }

        this.barChartView = (BarChart) this.findViewById(R.id.fragment_sleepdetail_barChartView);
        ChartFactory.initSleepBarChartView(this.getContext(),barChartView);
        this.chartSetName = this.getString(R.string.sleepDetail_Title);

        this.chartSetColors = new int[3];
        this.chartSetColors[0] = this.getColor(R.color.color_sleep_light);
        this.chartSetColors[1] = this.getColor(R.color.color_sleep_deep);
        this.chartSetColors[2] = this.getColor(R.color.color_sleep_wake);


        this.totalSleepTimeCell = (UISleepDetailCell1) this.findViewById(R.id.fragment_sleepdetail_totalSleepCell);
        this.deepSleepTimeCell = (UISleepDetailCell1) this.findViewById(R.id.fragment_sleepdetail_deepSleepCell);
        this.lightSleepTimeCell = (UISleepDetailCell1) this.findViewById(R.id.fragment_sleepdetail_lightSleepCell);
        this.sleepStartFromCell = (UISleepDetailCell2) this.findViewById(R.id.fragment_sleepdetail_sleepStartFromCell);
        this.sleepEndOfCell = (UISleepDetailCell2) this.findViewById(R.id.fragment_sleepdetail_sleepEndOfCell);
        this.wakeTimeCell = (UISportAttributeCell) this.findViewById(R.id.fragment_sleepdetail_wakeTimeCell);

    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();

        // Loads whatever date the bar now holds, so dateSelectionBar must already be bound by
        // onViewCreated.
        onDateSelectionChanged(this.dateSelectionBar);

    }

    @Override
    public void onPause() {
        super.onPause();
        // This only sets the interrupt flag; the load thread's own checks decide whether anything
        // is still posted.
        if ((this.processingDataThread != null) && (this.processingDataThread.isAlive())){
            this.processingDataThread.interrupt();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /********************************************************************************
     ********************************************************************************
     ************      IOnDateSelectionChangedListener
     ********************************************************************************
     ********************************************************************************/
    @Override
    public synchronized void onDateSelectionChanged(UIDateSelectionBar dateSelectionBar) {
        // Today's data is read from the data manager's in-memory field after a one-second pause.
        // Other days are read from the database.
        if (dateSelectionBar.isTodaySelected()) {
            this.processingDataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    setSleepActionInfo(getDataManager().todaySleepActionInfo);
                }
            });
            this.processingDataThread.start();
        } else {
            // The date string is computed on the calling thread before the worker starts. The
            // worker therefore reads the day selected at call time, even if the bar moves on.
            final String dateStr = BHSQLiteOpenHelper.formatDateStr(dateSelectionBar.getNowTimeInMillis());

            this.processingDataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] sleepInfoBytes = BHSQLiteOpenHelper.getInstance(getContext()).readSportInfo(dateStr, BHSQLiteOpenHelper.KEY_SPORT_SLEEP);
                    // A null read means nothing is stored for that day. It is shown as the empty
                    // state, with dashes, zeros and flat bars.
                    if (sleepInfoBytes == null){
                        setSleepActionInfo(null);
                    } else {
                        BHSleepInfo sleepActionInfo = new BHSleepInfo();
                        sleepActionInfo.parseWithBytes(sleepInfoBytes);
                        setSleepActionInfo(sleepActionInfo);
                    }
                }
            });
            this.processingDataThread.start();
        }
    }

    /**
     * Every slot with any sleep state gets the same bar height of 10, and a SLEEP_NONE slot gets
     * 0. The actual state is kept in each entry's data.
     */
    private static final int YVAL_SLEEP = 10;
    private static final int YVAL_SLEEP_NONE = 0;
    /**
     * Runs on a worker thread. It collects the values, then posts the chart data and the cell text
     * to the UI thread. A null sleepInfo resets every field to its empty value.
     */
    private synchronized void setSleepActionInfo(BHSleepInfo sleepInfo){
        ArrayList<Integer> sleepStatusArray = null;

        // Defaults shown when sleepInfo is null.
        int totalSleepMinutes=0,deepSleepMinutes=0,lightSleepMinutes=0,wakeMinutes=0;
        String startTimeString = "--",endTimeString="--";
        if (sleepInfo != null) {
            totalSleepMinutes = sleepInfo.totalSleepMinutes;
            deepSleepMinutes = sleepInfo.deepSleepMinutes;
            lightSleepMinutes = sleepInfo.lightSleepMinutes;
            wakeMinutes = sleepInfo.wakeMinutes;
            startTimeString = sleepInfo.getStartTimeString();
            endTimeString = sleepInfo.getEndTimeString();
            sleepStatusArray = sleepInfo.sleepStatusArray;
        }

        // Returns before touching the chart or cells if this load was cancelled, for example by
        // onPause, or if a newer date selection has started its own load. onDateSelectionChanged
        // waits for this lock, so a newer load's updates are posted after these.
        if (Thread.interrupted() || (this.processingDataThread != Thread.currentThread())){
            return;
        }

        // Runs on this worker thread. The entries are built here, and only the chart swap and the
        // animation are posted.
        this.setChartData(sleepStatusArray);

        //Set up the cells
        final int totalSleepMinutesFinal = totalSleepMinutes;
        final int deepSleepMinutesFinal = deepSleepMinutes;
        final int lightSleepMinutesFinal = lightSleepMinutes;
        final String startTimeStringFinal = startTimeString;
        final String endTimeStringFinal = endTimeString;
        final int wakeMinutesFinal = wakeMinutes;
        this.runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                totalSleepTimeCell.setHourText(StringUtils.format("%d", totalSleepMinutesFinal / 60));
                totalSleepTimeCell.setMinuteText(StringUtils.format("%d", totalSleepMinutesFinal % 60));
                deepSleepTimeCell.setHourText(StringUtils.format("%d", deepSleepMinutesFinal / 60));
                deepSleepTimeCell.setMinuteText(StringUtils.format("%d", deepSleepMinutesFinal % 60));
                lightSleepTimeCell.setHourText(StringUtils.format("%d", lightSleepMinutesFinal / 60));
                lightSleepTimeCell.setMinuteText(StringUtils.format("%d", lightSleepMinutesFinal % 60));
                // Wake time is shown as plain minutes and is not split into hours.
                wakeTimeCell.setSportValue(StringUtils.format("%d", wakeMinutesFinal));
                sleepStartFromCell.setTimeText(startTimeStringFinal);
                sleepEndOfCell.setTimeText(endTimeStringFinal);
            }
        });
    }


    private synchronized void setChartData(ArrayList<Integer> sleepStatusArray){
        // Thread.interrupted clears the flag, so the second check further down only sees an
        // interrupt that arrives after this one.
        if (Thread.interrupted()){
            return;
        }
        ArrayList<BarEntry> yVals = new ArrayList<>();
        if (sleepStatusArray == null){
            // no data: fill the chart with empty bars
            for (int i = 0; i < SleepXAxisValueFormatter.SLEEP_MINUTES; i++) {
                yVals.add(new BarEntry(i, YVAL_SLEEP_NONE));
            }
        }else{
            // With data, the bar count follows the array's size, not SLEEP_MINUTES.
            int count = sleepStatusArray.size();
            for (int i=0;i<count;i++) {
                int eachSleepValue = sleepStatusArray.get(i);
                int yVal = eachSleepValue == BHSleepInfo.SLEEP_NONE ? YVAL_SLEEP_NONE : YVAL_SLEEP;
                BarEntry barEntry = new BarEntry(i,yVal);
                // Keeps the raw sleep status on the entry, because the y value only tells sleep
                // from none.
                barEntry.setData(eachSleepValue);
                yVals.add(barEntry);
            }
        }

        // Once data exists, its first data set is reused and only its values are replaced. On the
        // first load a new BarData is built instead.
        if ((barChartView.getData() != null) &&
                (barChartView.getData().getDataSetCount() > 0)) {
            // The cast expects index 0 to be a SleepBarDataSet, as built in the else branch below.
            final SleepBarDataSet set1 = (SleepBarDataSet) barChartView.getData().getDataSetByIndex(0);
            // The values are swapped on the UI thread, where the chart draws them.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    set1.setValues(yVals);
                    barChartView.getData().notifyDataChanged();
                    barChartView.notifyDataSetChanged();
                }
            });
        } else {

            if (Thread.interrupted()){
                return;
            }

            // First load: builds the single data set with the name and colours prepared in
            // onViewCreated.
            SleepBarDataSet set1 = new SleepBarDataSet(yVals, this.chartSetName);
            set1.setDrawValues(false);
            set1.setColors(chartSetColors);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            final BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setValueTypeface(barChartView.getAxisLeft().getTypeface());
            // The x values are consecutive integers, so a width of 1 makes neighbouring bars touch
            // with no gap.
            data.setBarWidth(1.f);

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    barChartView.setData(data);
                }
            });
        }

        // Posted after the data update in both branches, so the animation runs on the new values.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barChartView.animateY(ChartFactory.CHART_ANIMATE_Y);
            }
        });
    }
}
