/*
 * Shows one day's step data: an hourly bar chart, the day's step total with its percent of the
 * step goal, and a list of walking records. Each date change from the selection bar starts a
 * background thread. The thread takes today's data from the data manager, or reads the chosen
 * day's stored records through BHSQLiteOpenHelper, then passes them to setChartData, setTotalSport
 * and setExerciseData. These build values off the UI thread and post view changes with
 * runOnUiThread. processingDataThread holds the newest load, and the setters compare it with the
 * current thread so results from a replaced load are dropped. Loads need the views and adapter
 * that onViewCreated sets up.
 */
package com.zaltator.app.ui.fragments;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltator.app.ui.TableViewCells.CellData.DetailedStepsCellData;
import com.zaltator.app.ui.TableViewCells.DetailedStepsTableViewCell;
import com.zaltator.app.ui.fragments.chart.ChartFactory;
import com.zaltator.app.ui.fragments.chart.HourAxisValueFormatter;
import com.zaltator.app.ui.widgets.UIDateSelectionBar;
import com.zaltator.protocol.core.BHSQLiteOpenHelper;
import com.zaltator.protocol.objects.BHStepsInfo;
import com.zaltator.protocol.objects.BHStepsRecordItem;
import com.zaltator.protocol.objects.BHTotalSportInfo;
import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.oblarel.ominihr.R;

import java.util.ArrayList;

public class StepsDetailFragment extends BaseFragment
        implements UIDateSelectionBar.IOnDateSelectionChangedListener{

    private static final String TAG = "StepsDetailFragment";
    private UIDateSelectionBar dateSelectionBar;

    private BarChart barChartView;
    private TextView stepsNumTextView;
    private TextView archiveGoalTextView;
    /**
     * Backing list read directly by ExerciseItemAdapter; it is only changed inside the UI-thread
     * runnable in setExerciseData.
     */
    private ArrayList<DetailedStepsCellData> allCellDatasArray;
    private ExerciseItemAdapter exerciseItemAdapter;

    /**
     * chartName and chartBarColor are read once in onViewCreated and used only when setChartData
     * first builds the chart's data set.
     */
    private String chartName;
    private int chartBarColor;

    /**
     * Thread of the newest load, replaced on every date change; the setters compare it with
     * Thread.currentThread() to tell whether their results are still wanted.
     */
    private Thread processingDataThread;

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        dateSelectionBar = (UIDateSelectionBar) findViewById(R.id.fragment_detailed_steps_dateSelectionBar);
        dateSelectionBar.setDateSelectionBarDelegate(this);

        // Initialize with date argument
        if (getArguments() != null){
            long dateInMilis = getArguments().getLong(SportsFragment.EXTRA_TIME_MILLIES);
            dateSelectionBar.initializeWithDate(dateInMilis);
        }

        chartName = getString(R.string.stepsDetail_Title);
        chartBarColor = getColor(R.color.color_chart_bar);

        barChartView = (BarChart) findViewById(R.id.fragment_detailed_steps_barChartView);
        ChartFactory.initBarChartView(mFragActivity, barChartView);
        // The chart's x values are hour indices, 0 to 23 for a full day, so the formatter labels
        // them as hours.
        barChartView.getXAxis().setValueFormatter(new HourAxisValueFormatter());

        stepsNumTextView = (TextView) findViewById(R.id.fragment_detailed_steps_stepsNumTextView);
        archiveGoalTextView = (TextView) findViewById(R.id.fragment_detailed_steps_goalPercentTextView);
        allCellDatasArray = new ArrayList<DetailedStepsCellData>();

        ListView exerciseListView = (ListView) findViewById(R.id.fragment_detailed_steps_exerciseListView);
        exerciseItemAdapter = new ExerciseItemAdapter();
        exerciseListView.setAdapter(exerciseItemAdapter);
    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();
        // Loads the data for whatever date the bar holds now, either the argument date or the
        // bar's own default.
        onDateSelectionChanged(dateSelectionBar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupting only sets a flag; the runnables and setters check Thread.interrupted
        // between steps, so a step already past its check still finishes.
        if (processingDataThread != null && processingDataThread.isAlive()){
            processingDataThread.interrupt();
        }
    }

    @Override
    protected void onRightTitleClicked() {
        // Opens StepsCalendarFragment through the base class's replaceWithAddToBack, tagged with
        // its simple class name.
        StepsCalendarFragment frag = new StepsCalendarFragment();
        replaceWithAddToBack(frag, StepsCalendarFragment.class.getSimpleName());
    }

    @Override
    public synchronized void onDateSelectionChanged(final UIDateSelectionBar dateSelectionBar) {
        if (dateSelectionBar.isTodaySelected()) {
            processingDataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The today branch reads the data manager's in-memory records instead of
                    // querying the database.
                    if (Thread.interrupted()){
                        return;
                    }

                    setChartData(getDataManager().todayWalkStepInfo);
                    setTotalSport(getDataManager().todayTotalInfo);
                    setExerciseData(getDataManager().todayWalkStepInfo);
                }
            });

            processingDataThread.start();
        }
        else {
            processingDataThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The bar's current time is formatted into the date string that the query
                    // matches rows against.
                    String dateString = BHSQLiteOpenHelper.formatDateStr(dateSelectionBar.getNowTimeInMillis());
                    BHStepsInfo stepsInfo = null;
                    BHTotalSportInfo totalSportInfo = null;

                    // The code reads result position 0 as the walk record and position 1 as the
                    // total record, each a byte array or null when that day has no stored data.
                    String[] keys = new String[]{BHSQLiteOpenHelper.KEY_SPORT_WALK, BHSQLiteOpenHelper.KEY_SPORT_TOTAL};

                    if (Thread.interrupted()){
                        return;
                    }

                    BHSQLiteOpenHelper dbOpenHelper = BHSQLiteOpenHelper.getInstance(getContext());
                    ArrayList result = dbOpenHelper.querySportInfoWithKeys(keys, dateString);
                    if (result.get(0) != null){
                        stepsInfo = new BHStepsInfo();
                        stepsInfo.parseWithBytes((byte[]) result.get(0));
                    }
                    if (result.get(1) != null){
                        totalSportInfo = new BHTotalSportInfo();
                        totalSportInfo.parseWithBytes((byte[]) result.get(1));
                    }

                    if (Thread.interrupted()){
                        return;
                    }

                    // Null values are allowed here: the chart shows 24 zero bars, the totals show
                    // 0 and 0.0%, and the list is emptied.
                    setChartData(stepsInfo);
                    setTotalSport(totalSportInfo);
                    setExerciseData(stepsInfo);
                }
            });

            processingDataThread.start();
        }
    }

    private synchronized void setTotalSport(BHTotalSportInfo totalSportInfo){
        // These defaults are what is displayed when there is no total record for the day.
        int numStep = 0;
        float goalPercent = 0.0f;

        if (totalSportInfo != null) {
            numStep = totalSportInfo.todaySteps;
            // The result is multiplied by 100 before being shown with "%.1f%%", so a returned
            // 0.456 appears as 45.6%.
            goalPercent = totalSportInfo.getStepsArchivedPercent(getDataManager().userInfo.stepsGoal) * 100;
        }

        // Skips the UI update when the load was interrupted or a newer load has replaced this
        // thread.
        if (Thread.interrupted() || processingDataThread != Thread.currentThread()){
            return;
        }

        // Copied into final locals so the UI runnable can capture them.
        final int numStepBeDraw = numStep;
        final float goalPercentBeDraw = goalPercent;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepsNumTextView.setText(StringUtils.format("%d", numStepBeDraw));
                archiveGoalTextView.setText(StringUtils.format("%.1f%%", goalPercentBeDraw));
            }
        });
    }

    private synchronized void setExerciseData(@Nullable BHStepsInfo stepsInfo){
        // The rows are built here and replace the adapter's list on the UI thread, even when
        // stepsInfo is null, so a day without a record shows no exercise rows.
        final ArrayList<DetailedStepsCellData> cells = new ArrayList<DetailedStepsCellData>();

        if (stepsInfo != null){
            // Each analyzed record becomes one row with the walking icon, its duration text, step
            // count and duration in minutes.
            ArrayList<BHStepsRecordItem> allItems = stepsInfo.analyzeStepsRecords();
            int dataCount = allItems.size();
            for (int i = 0; i < dataCount; i++){
                BHStepsRecordItem item = allItems.get(i);
                DetailedStepsCellData cellData = new DetailedStepsCellData();
                cellData.setLeftImage(R.drawable.ic_detail_walking);
                cellData.setDurationTime(item.getDurationString());
                cellData.stepsNum = item.stepsCount;
                cellData.sportTime = item.durationMinutes;
                cells.add(cellData);
            }
        }

        // A replaced or interrupted load builds its rows but never posts them, so the list keeps
        // the newer load's rows.
        if (Thread.interrupted() || processingDataThread != Thread.currentThread()){
            return;
        }

        // Reload table data
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter reads allCellDatasArray directly, so the list changes here, on the UI
                // thread, and the adapter is told to redraw from scratch.
                allCellDatasArray.clear();
                allCellDatasArray.addAll(cells);
                exerciseItemAdapter.notifyDataSetInvalidated();
            }
        });
    }

    private synchronized void setChartData(BHStepsInfo stepsInfo){
        // The setters drop the results of a load that a newer date selection has replaced.
        // onDateSelectionChanged waits for their lock, so a newer load's updates are posted after
        // these.
        if (processingDataThread != Thread.currentThread()){
            return;
        }
        ArrayList<BarEntry> chartEntries = new ArrayList<>();
        boolean hasEntriesBefore = false;
        // With no record, 24 zero bars keep a full day's axis on the chart.
        if (stepsInfo == null){
            for (int hour = 0; hour < 24; hour++) {
                chartEntries.add(new BarEntry(hour, 0));
            }
        }
        else {
            // Otherwise there is one bar per array element, with the element's index as its x
            // value.
            int[] stepHours = stepsInfo.getHourStepsArray();
            for (int hour = 0; hour < stepHours.length; hour++) {
                chartEntries.add(new BarEntry(hour, stepHours[hour]));
            }
        }

        // Once the chart has a data set, only its values are replaced, and the chart must be
        // notified of the change on the UI thread. The first call builds the data set and hands it
        // over with setData instead. Both happen on the UI thread, where the chart draws.
        if (barChartView.getData() != null && barChartView.getData().getDataSetCount() > 0){
            final BarDataSet dataset = (BarDataSet)barChartView.getData().getDataSetByIndex(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataset.setValues(chartEntries);
                }
            });
            // Marks the update path so the final UI runnable tells the chart to recompute from the
            // new values.
            hasEntriesBefore = true;
        }
        else {
            BarDataSet dataset = new BarDataSet(chartEntries, chartName);
            dataset.setDrawValues(false);
            dataset.setColors(new int[]{chartBarColor});

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataset);

            final BarData data = new BarData(dataSets);
            data.setValueTextSize(10f);
            data.setValueTypeface(barChartView.getAxisLeft().getTypeface());
            data.setBarWidth(0.9f);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    barChartView.setData(data);
                }
            });
        }

        // If interrupted here, the setValues or setData runnable already posted still runs, but no
        // refresh or animation follows.
        if (Thread.interrupted()){
            return;
        }

        final boolean dataSetChanged = hasEntriesBefore;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSetChanged){
                    // notifyDataChanged recomputes the data's value ranges and
                    // notifyDataSetChanged lets the chart recalculate from them; on the first call
                    // setData has already done this.
                    barChartView.getData().notifyDataChanged();
                    barChartView.notifyDataSetChanged();
                }
                // Animates the bars on both paths, so every completed load replays the rise
                // animation.
                barChartView.animateY(ChartFactory.CHART_ANIMATE_Y);
            }
        });
    }

    @Override
    protected int onCreateView() {
        // Layout id containing the views looked up in onViewCreated.
        return R.layout.fragment_detailed_steps;
    }

    // Walk adapter
    private class ExerciseItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count follows the shared list, which is why that list is only changed on the UI
            // thread before notifyDataSetInvalidated.
            return allCellDatasArray.size();
        }

        @Override
        public Object getItem(int i) {
            // Positions outside the list return null, for example any position while the list is
            // empty.
            if (i >= 0 && i <= allCellDatasArray.size() - 1){
                return allCellDatasArray.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id, because rows have no stable key.
            return i;
        }

        @Override
        public View getView(int i, View recycleView, ViewGroup viewGroup) {
            // A recycled view is reused as is; the cast below holds because this adapter creates
            // only DetailedStepsTableViewCell rows.
            if (recycleView == null){
                recycleView = new DetailedStepsTableViewCell(getContext());
            }

            DetailedStepsCellData cellData = (DetailedStepsCellData)getItem(i);
            ((DetailedStepsTableViewCell)recycleView).setCellModel(cellData);

            return recycleView;
        }
    }
}
