/*
 * Shows recent step totals as a bar chart in three modes: eight days, five weeks or four months.
 * It fills four value cells with the steps, calories, distance and active time of the selected
 * bar. A radio group picks the mode; each pick relabels the cells and starts a worker thread that
 * queries the sport database into cached per-mode int arrays on first use of that mode, then hands
 * the steps array and x labels to setData. setData builds or updates the chart on the UI thread
 * and selects the last bar, which goes through onValueSelected to the per-mode update methods. The
 * worker posts start and finish messages to mHandler for a progress dialog, and the worker and the
 * chart and cell updaters share one lock on the fragment.
 */
package com.zaltator.app.ui.fragments;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RadioGroup;

import com.zaltator.app.ui.fragments.chart.ArrayXAxisValueFormatter;
import com.zaltator.app.ui.fragments.chart.ChartFactory;
import com.zaltator.app.ui.fragments.chart.ChartUtility;
import com.zaltator.app.ui.widgets.UISportAttributeCell;
import com.zaltator.protocol.core.BHSQLiteOpenHelper;
import com.zaltator.protocol.objects.BHTotalSportInfo;
import com.zaltator.protocol.util.MathUtils;
import com.zaltator.protocol.util.StringUtils;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.oblarel.ominihr.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/* 计步卡路里柱状图Fragment类 */
public class StepsCalendarFragment extends BaseFragment implements
        RadioGroup.OnCheckedChangeListener,
        OnChartValueSelectedListener {

    /**
     * Used only in the debug log of selected bar indexes.
     */
    private static final String TAG = "StepsCalendarFragment";

    /**
     * The data set label and bar colour are read only when the chart is filled for the first time.
     */
    private String chartName;
    private int chartBarColor;

    /**
     * Message codes for mHandler: the worker sends the first before querying and the second after
     * handing data to the chart, to show and hide the progress dialog.
     */
    private static final int MSG_WAHT_QUERYING = 0x11;
    private static final int MSG_WAHT_QUERY_FINSHED = 0x12;

    /**
     * Chart modes; the value picks which cached lists queryData loads and which update method
     * handles a bar tap.
     */
    private static final int SHOWRECORD_RECENT_DAYS = 1;
    private static final int SHOWRECORD_RECENT_WEEKS = 2;
    private static final int SHOWRECORD_RECENT_MONTH = 3;
    /**
     * Written on the UI thread by updateShowMode and read by worker threads and onValueSelected;
     * starts in day mode, which matches the first query from onFragmentCreated.
     */
    private int nowShowingMode = SHOWRECORD_RECENT_DAYS;

    /* 最近的天数，周数，月数 */
    private static final int COUNT_RECENT_DAYS   = 8;
    /**
     * Bar counts per mode; each also bounds the index check in its update method, and the month
     * count must match the length of recentMonthsDays.
     */
    private static final int COUNT_RECENT_WEEKS  = 5;
    private static final int COUNT_RECENT_MONTHS = 4;

    /**
     * The most recently started query thread, which onPause interrupts if it is still running.
     */
    private Thread processingDataThread;

    /* X轴标签的格式化 */
    private ArrayXAxisValueFormatter arrayXAxisValueFormatter;

    // 最近八天数据的所有内容
    private ArrayList<int[]> recentDaysAllDataArray;
    // 最近五周数据的所有内容
    private ArrayList<int[]> recentWeeksAllDataArray;
    // 最近四个月数据的所有内容
    private ArrayList<int[]> recentMonthsAllDataArray;

    // X轴显示的字符串数据
    private ArrayList<String> recentDaysXValsArray;
    /**
     * Label lists are refilled by the query methods and handed to the shared x-axis formatter by
     * setData.
     */
    private ArrayList<String> recentWeeksXValsArray;
    private ArrayList<String> recentMonthsXValsArray;

    /* 记录最近的4个月每个月统计的天数 */
    private int[] recentMonthsDays = new int[4];

    private BarChart barChartView;

    private UISportAttributeCell stepsCell;

    private UISportAttributeCell caloriesCell;

    private UISportAttributeCell distanceCell;

    private UISportAttributeCell acitiveTimeCell;

    /**
     * Returns the layout that holds the chart, the radio group and the four cells looked up in
     * onViewCreated.
     */
    @Override
    protected int onCreateView() {
        return R.layout.fragment_detailed_steps_calendar;
    }

    /**
     * Wires the views: the chart gets its setup from ChartFactory and one ArrayXAxisValueFormatter
     * whose label list setData swaps per mode. This fragment listens to both bar taps and radio
     * changes.
     */
    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        chartName = getString(R.string.stepsDetail_Title);
        chartBarColor = getColor(R.color.color_chart_bar);

        barChartView = (BarChart) findViewById(R.id.fragment_detailed_steps_calendar_barChartView);
        ChartFactory.initStepCalendarBarChart(getContext(), barChartView);
        arrayXAxisValueFormatter = new ArrayXAxisValueFormatter();
        barChartView.getXAxis().setValueFormatter(arrayXAxisValueFormatter);
        barChartView.setOnChartValueSelectedListener(this);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.fragment_stepsdetailcalendar_radioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        stepsCell = (UISportAttributeCell) findViewById(R.id.fragment_detailed_steps_calendar_stepsCell);
        caloriesCell = (UISportAttributeCell) findViewById(R.id.fragment_detailed_steps_calendar_caloriesCell);
        distanceCell = (UISportAttributeCell) findViewById(R.id.fragment_detailed_steps_calendar_distanceCell);
        acitiveTimeCell = (UISportAttributeCell) findViewById(R.id.fragment_detailed_steps_calendar_activeTimeCell);
    }

    /**
     * Loads the default day mode; later loads come from radio changes.
     */
    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();
        // 加载数据
        queryData();
    }

    /**
     * Interrupting only sets the thread's flag, which the worker checks in setData to skip the
     * refresh, animation and bar selection, so a query already under way still runs to the end.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (processingDataThread != null && processingDataThread.isAlive()) {
            processingDataThread.interrupt();
        }
    }

    // 点击柱状图响应
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // setData creates bars with x equal to their index, so x is the slot in the cached arrays;
        // setData also calls this method directly with a null highlight to select the last bar.
        int x = (int)e.getX();

        Log.d(TAG, "onValueSelected: x = " + x);

        switch (this.nowShowingMode) {
            case SHOWRECORD_RECENT_DAYS:
                updateSelectedDay(x);
                break;
            case SHOWRECORD_RECENT_WEEKS:
                updateSelectedWeek(x);
                break;
            case SHOWRECORD_RECENT_MONTH:
                updateSelectedMonth(x);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected() {

    }

    // 单选按钮响应
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Ids other than the three radio buttons are ignored.
        switch (checkedId) {
            case R.id.radio_calendar_day:
                updateShowMode(SHOWRECORD_RECENT_DAYS);
                break;
            case R.id.radio_calendar_week:
                updateShowMode(SHOWRECORD_RECENT_WEEKS);
                break;
            case R.id.radio_calendar_month:
                updateShowMode(SHOWRECORD_RECENT_MONTH);
                break;
        }
    }

    // 切换日周月
    private void updateShowMode(int showMode) {
        // The mode is set before relabelling so that invalidateCellName picks the new names.
        nowShowingMode = showMode;

        invalidateCellName();
        queryData();
    }

    // 查询数据
    private synchronized void queryData() {
        // A new thread is started on every call. The method lock covers only creating and starting
        // it, while the block inside run makes overlapping threads take turns.
        processingDataThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Sent before the lock is taken, so a thread still waiting for an earlier one has
                // already asked for the progress dialog.
                mHandler.sendEmptyMessage(MSG_WAHT_QUERYING);

                // One query thread at a time fills and reads the cached lists, and each shows the
                // mode that is current when it gets its turn, so the last one shows the last mode.
                synchronized (StepsCalendarFragment.this) {
                    switch (nowShowingMode) {
                        case SHOWRECORD_RECENT_DAYS:
                            // Each mode queries the database once per fragment instance; later
                            // switches reuse the cached arrays, so records added after the first
                            // load are not shown by this instance.
                            if (null == recentDaysAllDataArray)
                                queryRecentDaysData();
                            // Only the steps array at index 0 is charted; the other three arrays
                            // feed the cells when a bar is selected.
                            setData(recentDaysXValsArray, recentDaysAllDataArray.get(0));
                            break;
                        case SHOWRECORD_RECENT_WEEKS:
                            if (null == recentWeeksAllDataArray)
                                queryRecentWeeksData();
                            setData(recentWeeksXValsArray, recentWeeksAllDataArray.get(0));
                            break;
                        case SHOWRECORD_RECENT_MONTH:
                            if (null == recentMonthsAllDataArray)
                                queryRecentMonthsData();
                            setData(recentMonthsXValsArray, recentMonthsAllDataArray.get(0));
                            break;
                        default:
                            break;
                    }
                }

                // Also sent when setData returns early, so every started query dismisses the
                // dialog.
                mHandler.sendEmptyMessage(MSG_WAHT_QUERY_FINSHED);
            }
        });
        processingDataThread.start();
    }

    // 用户选择的天
    private void updateSelectedDay(int selectedDay) {
        // Only the upper bound is checked, because the indexes come from chart bars numbered from
        // zero.
        if (selectedDay > COUNT_RECENT_DAYS - 1) {
            return;
        }

        // Day mode shows the raw daily values, matching the total-named cells set for this mode.
        int steps     = recentDaysAllDataArray.get(0)[selectedDay];
        int calories  = recentDaysAllDataArray.get(1)[selectedDay];
        int distance  = recentDaysAllDataArray.get(2)[selectedDay];
        int activeTime= recentDaysAllDataArray.get(3)[selectedDay];

        invalidateCellValue(steps, calories, distance, activeTime);
    }

    // 用户选择的周
    private void updateSelectedWeek(int selectedWeek) {
        if (selectedWeek > COUNT_RECENT_WEEKS - 1) {
            return;
        }

        // Steps and active time are shown as per-day averages while calories and distance stay
        // weekly totals, matching the cell names for this mode; for example, 70000 steps in a
        // finished week shows as 10000.
        int daysPassedThisWeek = 7;
        // The last slot is the current, partial week, so its sum is divided by the days passed so
        // far as given by ChartFactory instead of seven.
        if (COUNT_RECENT_WEEKS - 1 == selectedWeek) {
            // 当前周，需要特殊处理
            daysPassedThisWeek = ChartFactory.getDaysPassedThisWeek();
        }

        int steps     = recentWeeksAllDataArray.get(0)[selectedWeek] / daysPassedThisWeek;
        int calories  = recentWeeksAllDataArray.get(1)[selectedWeek];
        int distance  = recentWeeksAllDataArray.get(2)[selectedWeek];
        int activeTime= recentWeeksAllDataArray.get(3)[selectedWeek] / daysPassedThisWeek;

        invalidateCellValue(steps, calories, distance, activeTime);
    }

    // 用户选择的月
    private void updateSelectedMonth(int selectedMonth) {
        if (selectedMonth > COUNT_RECENT_MONTHS - 1) {
            return;
        }

        // recentMonthsDays holds how many days were summed for each month, which is at least one.
        // For example, on the 15th the current month's 150000 steps show as 10000.
        int steps     = recentMonthsAllDataArray.get(0)[selectedMonth] / recentMonthsDays[selectedMonth];
        int calories  = recentMonthsAllDataArray.get(1)[selectedMonth];
        int distance  = recentMonthsAllDataArray.get(2)[selectedMonth];
        int activeTime= recentMonthsAllDataArray.get(3)[selectedMonth] / recentMonthsDays[selectedMonth];

        invalidateCellValue(steps, calories, distance, activeTime);
    }

    // 查询最近天的数据
    private void queryRecentDaysData() {
        // 对天的x值进行初始化
        if (null == recentDaysXValsArray)
            recentDaysXValsArray = new ArrayList<>();
        // The labels are cleared and refilled by ChartUtility for the given count.
        recentDaysXValsArray.clear();
        ChartUtility.getRecentDaysArray(COUNT_RECENT_DAYS, recentDaysXValsArray);

        // 初始化最近天的所有数据内容（步数、卡路里、距离、运动时间）
        if (null == recentDaysAllDataArray)
            recentDaysAllDataArray = new ArrayList<>();
        recentDaysAllDataArray.clear();
        // Four arrays in a fixed order: steps, calories, distance and active time. The update
        // methods read them by the indexes 0 to 3, one slot per bar, oldest first.
        int[] stepsArray = new int[COUNT_RECENT_DAYS];
        int[] caloriesArray = new int[COUNT_RECENT_DAYS];
        int[] distanceArray = new int[COUNT_RECENT_DAYS];
        int[] activeTimeArray = new int[COUNT_RECENT_DAYS];
        recentDaysAllDataArray.add(stepsArray);
        recentDaysAllDataArray.add(caloriesArray);
        recentDaysAllDataArray.add(distanceArray);
        recentDaysAllDataArray.add(activeTimeArray);

        // 获取数据库中需要用到的数据
        Calendar calendar = Calendar.getInstance();
        ArrayList<String> queryParams = new ArrayList<>();
        // Dates are inserted at the front while stepping back one day at a time, so the list runs
        // from seven days ago to today, and today becomes the last bar.
        for (int i = 0; i < COUNT_RECENT_DAYS; i++) {
            queryParams.add(0, BHSQLiteOpenHelper.formatDateStr(calendar.getTimeInMillis()));
            calendar.add(Calendar.DATE, -1);
        }

        BHSQLiteOpenHelper dbHelper = BHSQLiteOpenHelper.getInstance(getContext());
        ArrayList<byte[]> queryResult = dbHelper.querySportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, queryParams);
        // Result i is written to slot i, so this relies on results coming back in the order of
        // queryParams; slots past the result count stay zero.
        int count = queryResult.size();
        for (int i = 0; i < count; i++) {
            byte[] item = queryResult.get(i);

            // A null entry leaves that day at zero; the new arrays already hold zeros, so these
            // writes only make that explicit.
            if (null == item) {
                stepsArray[i] = 0;
                caloriesArray[i] = 0;
                distanceArray[i] = 0;
                activeTimeArray[i] = 0;
            }
            else {
                BHTotalSportInfo totalSportInfo = new BHTotalSportInfo();
                totalSportInfo.parseWithBytes(item);

                stepsArray[i]     = totalSportInfo.todaySteps;
                caloriesArray[i]  = totalSportInfo.todayCalories;
                // The distance is kept as the raw value and is converted only for display in
                // invalidateCellValue.
                distanceArray[i]  = totalSportInfo.getOriginDistance();
                activeTimeArray[i]= totalSportInfo.todayExerciseMinutes;
            }
        }
    }

    // 查询最近周的数据
    private void queryRecentWeeksData() {
        // 对周的x值进行初始化
        if (null == recentWeeksXValsArray)
            recentWeeksXValsArray = new ArrayList<>();
        recentWeeksXValsArray.clear();
        ChartUtility.getRecentWeeksArray(COUNT_RECENT_WEEKS, recentWeeksXValsArray);

        // 初始化最近周的所有数据内容（步数、卡路里、距离、运动时间）
        if (null == recentWeeksAllDataArray)
            recentWeeksAllDataArray = new ArrayList<>();
        recentWeeksAllDataArray.clear();
        int[] stepsArray = new int[COUNT_RECENT_WEEKS];
        int[] caloriesArray = new int[COUNT_RECENT_WEEKS];
        int[] distanceArray = new int[COUNT_RECENT_WEEKS];
        int[] activeTimeArray = new int[COUNT_RECENT_WEEKS];
        recentWeeksAllDataArray.add(stepsArray);
        recentWeeksAllDataArray.add(caloriesArray);
        recentWeeksAllDataArray.add(distanceArray);
        recentWeeksAllDataArray.add(activeTimeArray);

        // 获取数据库中需要用到的数据
        ArrayList<String> queryParams = new ArrayList<>();
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Weeks run Monday to Sunday here whatever the locale; among the Calendar constants,
        // SUNDAY is 1 and MONDAY is 2.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        for (int i = 0; i < COUNT_RECENT_WEEKS; i++) {
            // Weeks are filled from the last slot backward, starting with the current week.
            int index = COUNT_RECENT_WEEKS - 1 - i;
            int itemCount = calendar.get(Calendar.DAY_OF_WEEK);

            // Sunday ends a Monday week but has the smallest DAY_OF_WEEK value, so adding 7 turns
            // it into 8 and the loop below walks back through all seven days. The first test is
            // always true after setFirstDayOfWeek above.
            if (calendar.getFirstDayOfWeek() == Calendar.MONDAY && itemCount == Calendar.SUNDAY) {
                // 本地为周一，则需要对周日进行处理
                itemCount += 7;
            }

            queryParams.clear();
            // Steps back from the current day to Monday, collecting one date per day. For example,
            // on a Wednesday (4) it adds Wednesday, Tuesday and Monday and leaves the calendar on
            // the previous Sunday, which then counts from 8 down to 2 for a full week.
            while (itemCount >= calendar.getFirstDayOfWeek()) {
                queryParams.add(0, BHSQLiteOpenHelper.formatDateStr(calendar.getTimeInMillis()));
                calendar.add(Calendar.DAY_OF_WEEK, -1);
                itemCount--;
            }

            int stepsTemp = 0;
            int caloriesTemp = 0;
            int distanceTemp = 0;
            int activeTimetemp = 0;

            // One database query per week; the sums add only non-null entries, so days without a
            // record add nothing.
            BHSQLiteOpenHelper dbHelper = BHSQLiteOpenHelper.getInstance(getContext());
            ArrayList<byte[]> queryResult = dbHelper.querySportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, queryParams);
            for (byte[] item : queryResult) {
                if (item != null) {
                    BHTotalSportInfo totalSportInfo = new BHTotalSportInfo();
                    totalSportInfo.parseWithBytes(item);

                    stepsTemp += totalSportInfo.todaySteps;
                    caloriesTemp += totalSportInfo.todayCalories;
                    distanceTemp += totalSportInfo.getOriginDistance();
                    activeTimetemp += totalSportInfo.todayExerciseMinutes;
                }
            }

            stepsArray[index] = stepsTemp;
            caloriesArray[index] = caloriesTemp;
            distanceArray[index] = distanceTemp;
            activeTimeArray[index] = activeTimetemp;
        }
    }

    // 查询最近月的数据
    private void queryRecentMonthsData() {
        // 对月的x值进行初始化
        if (null == recentMonthsXValsArray)
            recentMonthsXValsArray = new ArrayList<>();
        recentMonthsXValsArray.clear();
        ChartUtility.getRecentMonthsArray(COUNT_RECENT_MONTHS, recentMonthsXValsArray);

        // 初始化最近月的所有数据内容（步数、卡路里、距离、运动时间）
        if (null == recentMonthsAllDataArray)
            recentMonthsAllDataArray = new ArrayList<>();
        recentMonthsAllDataArray.clear();
        int[] stepsArray = new int[COUNT_RECENT_MONTHS];
        int[] caloriesArray = new int[COUNT_RECENT_MONTHS];
        int[] distanceArray = new int[COUNT_RECENT_MONTHS];
        int[] activeTimeArray = new int[COUNT_RECENT_MONTHS];
        recentMonthsAllDataArray.add(stepsArray);
        recentMonthsAllDataArray.add(caloriesArray);
        recentMonthsAllDataArray.add(distanceArray);
        recentMonthsAllDataArray.add(activeTimeArray);

        // 获取数据库中需要用到的数据
        Calendar calendar = Calendar.getInstance();
        ArrayList<String> queryParams = new ArrayList<>();
        // Months are filled from the last slot backward, starting with the current month.
        for (int i = 0; i < COUNT_RECENT_MONTHS; i++) {
            int index = COUNT_RECENT_MONTHS - 1 - i;
            int daysThisMonth = 0;
            // The day of month equals the number of days back to the first, so the loop collects
            // those dates newest first and leaves the calendar on the last day of the previous
            // month. On the 15th, 15 dates are queried, and the next month then starts from its
            // last day, for example the 30th, giving 30 dates.
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            queryParams.clear();
            while (dayOfMonth > 0) {
                queryParams.add(BHSQLiteOpenHelper.formatDateStr(calendar.getTimeInMillis()));
                calendar.add(Calendar.DATE, -1);
                dayOfMonth--;
            }

            // The number of dates kept here is the divisor for the averages in
            // updateSelectedMonth.
            daysThisMonth = queryParams.size();
            recentMonthsDays[index] = daysThisMonth;

            int stepsTemp = 0;
            int caloriesTemp = 0;
            int distanceTemp= 0;
            int activeTimetemp = 0;

            BHSQLiteOpenHelper dbHelper = BHSQLiteOpenHelper.getInstance(getContext());
            ArrayList<byte[]> queryResult = dbHelper.querySportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, queryParams);
            // Null entries add zero, so days without a record still count in the day count and
            // lower the average.
            for (byte[] item : queryResult) {
                if (null == item) {
                    stepsTemp     += 0;
                    caloriesTemp  += 0;
                    distanceTemp  += 0;
                    activeTimetemp+= 0;
                }
                else {
                    BHTotalSportInfo totalSportInfo = new BHTotalSportInfo();
                    totalSportInfo.parseWithBytes(item);

                    stepsTemp += totalSportInfo.todaySteps;
                    caloriesTemp += totalSportInfo.todayCalories;
                    distanceTemp += totalSportInfo.getOriginDistance();
                    activeTimetemp += totalSportInfo.todayExerciseMinutes;
                }
            }

            stepsArray[index] = stepsTemp;
            caloriesArray[index] = caloriesTemp;
            distanceArray[index] = distanceTemp;
            activeTimeArray[index] = activeTimetemp;
        }
    }

    // 更新cell显示的名称
    private synchronized void invalidateCellName() {
        // Sets the cell titles on the calling thread. Day mode shows totals; week and month modes
        // show averages for steps and active time but totals for calories and distance.
        switch (nowShowingMode) {
            case SHOWRECORD_RECENT_DAYS:
                stepsCell.setSportName(getString(R.string.stepsDetail_TotalSteps));
                caloriesCell.setSportName(getString(R.string.stepsDetail_TotalCalories));
                distanceCell.setSportName(getString(R.string.stepsDetail_TotalDistance));
                acitiveTimeCell.setSportName(getString(R.string.stepsDetail_ActiveTime));
                break;
            case SHOWRECORD_RECENT_WEEKS:
            case SHOWRECORD_RECENT_MONTH:
                stepsCell.setSportName(getString(R.string.stepsDetail_AverageSteps));
                caloriesCell.setSportName(getString(R.string.stepsDetail_TotalCalories));
                distanceCell.setSportName(getString(R.string.stepsDetail_TotalDistance));
                acitiveTimeCell.setSportName(getString(R.string.stepsDetail_AverageActivityTime));
                break;
            default:
                break;
        }
    }

    // 更新cell显示的值
    private synchronized void invalidateCellValue(final int steps, final int calories, final int distance, final int activeTime) {
        // The values are captured as final parameters and written to the cells on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The raw distance is converted by MathUtils.transformDistance and printed with
                // two decimals, while the other values print as whole numbers.
                float distanceKM = MathUtils.transformDistance(distance);

                stepsCell.setSportValue(StringUtils.format("%d", steps));
                caloriesCell.setSportValue(StringUtils.format("%d", calories));
                distanceCell.setSportValue(StringUtils.format("%.2f", distanceKM));
                acitiveTimeCell.setSportValue(StringUtils.format("%d", activeTime));
            }
        });
    }

    // 设置图表显示的内容
    private synchronized void setData(ArrayList<String> xVals, int[] stepsData) {

        // A null label list skips the whole chart update, including the final bar selection.
        if (null == xVals) {
            return;
        }

        // The shared formatter gets this mode's labels, so the axis positions 0 to count-1 show
        // them.
        arrayXAxisValueFormatter.setxAxisValuesArray(xVals);

        // The bar count follows the labels, so stepsData must have at least as many entries; a
        // null array draws bars of zero height.
        int count = xVals.size();
        ArrayList<BarEntry> yVals = new ArrayList<>();

        if (stepsData == null) {
            for (int i = 0; i < count; i++) {
                yVals.add(new BarEntry(i, 0));
            }
        }
        else {
            for (int i = 0; i < count; i++) {
                yVals.add(new BarEntry(i, stepsData[i]));
            }
        }

        boolean isChanged = false;
        // Once the chart holds a data set, later calls reuse set 0 and only swap its entries,
        // which keeps the name, colour and bar width from the first fill.
        if (barChartView.getData() != null &&
                barChartView.getData().getDataSetCount() > 0) {
            final BarDataSet set1 = (BarDataSet)barChartView.getData().getDataSetByIndex(0);
            // The values are swapped on the UI thread, where the chart draws them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    set1.setValues(yVals);
                }
            });

            isChanged = true;
        }
        else {
            // On the first fill, one data set named chartName is built in the bar colour with
            // value labels off, then installed on the UI thread.
            BarDataSet set1 = new BarDataSet(yVals, chartName);
            set1.setDrawValues(false);
            set1.setColors(new int[]{chartBarColor});

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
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

        // 查询线程被中断时不再刷新界面
        if (Thread.interrupted()) {
            // Thread.interrupted also clears the flag. When the flag was set, the entries above
            // are still posted, but no refresh, animation or bar selection follows.
            return;
        }

        // Copied into a final variable so the runnable can read it.
        final boolean dataSetChanged = isChanged;
        // Posted after the data runnables above, so on the UI thread the new entries are in place
        // before the refresh, animation and selection run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only a reused data set needs the data and the chart told that its entries
                // changed.
                if (dataSetChanged) {
                    BarData barData = barChartView.getData();
                    barData.notifyDataChanged();
                    barChartView.notifyDataSetChanged();
                }

                barChartView.animateY(ChartFactory.CHART_ANIMATE_Y);
                // Selecting the last bar, which is today, the current week or the current month,
                // fills the cells after every load or mode switch.
                onValueSelected(yVals.get(count - 1), null);
            }
        });
    }

    /**
     * Built in a field initializer without an explicit looper, so it handles messages on the
     * looper of the thread that constructs the fragment; the worker only sends messages to it.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Other codes are ignored, and every message is reported as handled.
            switch (msg.what) {
                case MSG_WAHT_QUERYING:
                    showProgressWithMessage(R.string.stepsDetail_Querying, false);
                    break;
                case MSG_WAHT_QUERY_FINSHED:
                    dismissProgressDialog();
                    break;
            }
            return true;
        }
    });
}
