/*
 * Drives the main sports tab. It has a one-section list of four rows: a steps summary with
 * calories, distance and goal progress, the latest heart rate, exercise minutes, and sleep hours
 * and minutes. It also shows a title-bar icon for the device connection. The rows' cell data
 * objects live in allCellDataArrayList; setSportData rewrites them in place and posts a reload of
 * all four rows. Today's numbers come from the data manager's in-memory total and its SportTotal
 * observer, while a past date is read as stored bytes on a worker thread. onResume registers the
 * observers and a date-change receiver and onPause removes them, so the two must stay paired.
 * Tapping a row opens its detail fragment for the selected day.
 */
package com.zaltator.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.BriefSportCellData;
import com.zaltator.app.ui.TableViewCells.CellData.SportItemCellData;
import com.zaltator.app.ui.TableViewCells.CellData.SportSleepItemCellData;
import com.zaltator.app.ui.TableViewCells.NSIndexPath;
import com.zaltator.app.ui.TableViewCells.UIBriefSportCell;
import com.zaltator.app.ui.TableViewCells.UITableViewCell;
import com.zaltator.app.ui.TableViewCells.UITableViewCellSleep;
import com.zaltator.app.ui.TableViewCells.UITableViewCellSportItem;
import com.zaltator.app.ui.widgets.UIDateSelectionBar;
import com.zaltator.app.ui.widgets.UIFakeTableView;
import com.zaltator.protocol.core.BHAlarmTaskManager;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHSQLiteOpenHelper;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.objects.BHTotalSportInfo;
import com.zaltator.protocol.util.ImperialUtils;
import com.oblarel.ominihr.R;

import java.util.ArrayList;

public class SportsFragment extends BaseTabFragment implements JKVObserver,
        UIFakeTableView.FakeTableViewDataSource,UIFakeTableView.FakeTableViewDelegate,UIDateSelectionBar.IOnDateSelectionChangedListener {
    /**
     * Bundle key for the selected day's time in milliseconds. The detail fragments receive it, and
     * SleepDetailFragment seeds its date bar from it.
     */
    public static final String EXTRA_TIME_MILLIES = "EXTRA_TIME_MILLIES";


    /**
     * Shown while connecting. It is stopped before the connected or disconnected icon replaces it.
     */
    private AnimationDrawable connectingAnimationDrawable;
    private Drawable connectedDrawable,disconnectedDrawable;
    private UIDateSelectionBar dateSelectionBar;
    private UIFakeTableView fakeTableView;
    /**
     * The order is fixed: 0 is the steps summary, 1 heart rate, 2 exercise, 3 sleep. setSportData
     * casts by these indexes and didClickCellWithIndexpath maps the same indexes to detail
     * fragments, so all three must change together.
     */
    private ArrayList<BaseCellData> allCellDataArrayList;


    @Override
    protected int onCreateView() {
        return R.layout.fragment_sports;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        this.connectedDrawable = this.getDrawable(R.drawable.ic_status_connected);
        this.disconnectedDrawable = this.getDrawable(R.drawable.ic_status_noconnection);
        this.connectingAnimationDrawable = (AnimationDrawable)this.getDrawable(R.drawable.anim_connecting);

        this.dateSelectionBar = (UIDateSelectionBar) this.findViewById(R.id.sports_selectdatebar);
        this.dateSelectionBar.setDateSelectionBarDelegate(this);

        this.fakeTableView = (UIFakeTableView) this.findViewById(R.id.sports_faketableview);

        this.allCellDataArrayList = new ArrayList<>();

        // Zeroed placeholders stay visible until the first load fills them.
        BriefSportCellData briefSportCellData = new BriefSportCellData();
        briefSportCellData.stepsNum = 0;
        briefSportCellData.calorieNum = 0;
        briefSportCellData.distanceNum = 0;
        briefSportCellData.progress = 0.f;
        this.allCellDataArrayList.add(briefSportCellData);

        SportItemCellData sportItemCellData = new SportItemCellData();
        sportItemCellData.setLeftImage(R.drawable.ic_activity_heartrate);
        sportItemCellData.number = 0;
        sportItemCellData.unitText = this.getString(R.string.unit_heartrate_BPM);
        this.allCellDataArrayList.add(sportItemCellData);

        sportItemCellData = new SportItemCellData();
        sportItemCellData.setLeftImage(R.drawable.ic_activity_exercise);
        sportItemCellData.number = 0;
        sportItemCellData.unitText = this.getString(R.string.unit_Minute);
        this.allCellDataArrayList.add(sportItemCellData);

        SportSleepItemCellData sportSleepItemCellData = new SportSleepItemCellData();
        sportSleepItemCellData.setLeftImage(R.drawable.ic_activity_sleep);
        sportSleepItemCellData.sleepHour = 0;
        sportSleepItemCellData.sleepHourUnitText = this.getString(R.string.unit_Hour);
        sportSleepItemCellData.sleepMinute = 0;
        sportSleepItemCellData.sleepMinuteUnitText = this.getString(R.string.unit_Minute);
        this.allCellDataArrayList.add(sportSleepItemCellData);

        this.fakeTableView.setCellSelectionStyle(UIFakeTableView.UIFakeTableViewCellSelectionStyleSingleClick);

        // The table builds its cells from this data source, so all four cell data objects must be
        // in the list before this call.
        this.fakeTableView.initAllCellViewWithDataSource(this);
        this.fakeTableView.setFakeTableViewDelegate(this);

    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();

        // Starts the tab on today and loads it at once.
        this.dateSelectionBar.resetToToday();
        this.onDateSelectionChanged(this.dateSelectionBar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the tab jumps back to today, and the rows are loaded for it. Later
        // numbers arrive through the SportTotal observer or selection changes.
        this.dateSelectionBar.resetToToday();
        this.onDateSelectionChanged(this.dateSelectionBar);
        // Registrations made here are removed in onPause, so a resume without a matching pause
        // would register them again.
        BHUartBinder.getInstance().observeConnectionState(this);
        this.getDataManager().addObserverForKey(this,BHDataManager.OBSERVABLE_VAR_SPORT_TOTAL);
        this.getDataManager().addObserverForKey(this,BHDataManager.OBSERVABLE_VAR_SPORT_SLEEP);

        // Reads the current state right away, so the icon is correct before any change
        // notification arrives.
        updateConnectState(BHUartBinder.getInstance().getUartConnectionState());

        // Unregistered in onPause. Android throws if a receiver is unregistered without being
        // registered, so these two calls must stay paired.
        this.getContext().registerReceiver(this.dateChangedReceiver, BHAlarmTaskManager.getDateChangeIntentFilter());
    }


    @Override
    public void onPause() {
        super.onPause();
        BHUartBinder.getInstance().cancelObserveConnectionState(this);
        this.getDataManager().removeObserver(this, BHDataManager.OBSERVABLE_VAR_SPORT_TOTAL);
        this.getDataManager().removeObserver(this, BHDataManager.OBSERVABLE_VAR_SPORT_SLEEP);
        this.getContext().unregisterReceiver(dateChangedReceiver);
    }

    /********************************************************************************
     ********************************************************************************
     ************      FakeTableViewDataSource
     ********************************************************************************
     ********************************************************************************/
    @Override
    public int numberOfRowsInSection(int section) {
        // A single section holds every row, so the row count is the list size, which is 4.
        return this.allCellDataArrayList.size();
    }

    @Override
    public UITableViewCell cellViewforIndexpath(NSIndexPath indexpath) {
        BaseCellData cellData = this.allCellDataArrayList.get(indexpath.row);
        // Stores the index path in the cell data, so setSportData can later reload each row by
        // getIndexPath.
        cellData.setIndexPath(indexpath);
        if (cellData instanceof BriefSportCellData){
            UIBriefSportCell cell = new UIBriefSportCell(this.getContext());
            cell.setCellModel(cellData);
            return cell;
        }else if (cellData instanceof SportItemCellData){
            UITableViewCellSportItem highlightCell = new UITableViewCellSportItem(this.getContext());
            highlightCell.setCellModel(cellData);
            return highlightCell;
        }else if (cellData instanceof SportSleepItemCellData){
            UITableViewCellSleep sportSimpleCell = new UITableViewCellSleep(this.getContext());
            sportSimpleCell.setCellModel(cellData);
            return sportSimpleCell;
        }
        // Returned only for a cell data type not matched above; the four rows built in
        // onViewCreated all match.
        return null;
    }

    @Override
    public CharSequence titleForSection(int section) {
        return null;
    }

    @Override
    public CharSequence footerTitleForSection(int section) {
        return null;
    }

    @Override
    public int numberOfSections() {
        return 1;
    }

    /********************************************************************************
     ********************************************************************************
     ************      FakeTableViewDelegate
     ********************************************************************************
     ********************************************************************************/
    @Override
    public void didClickCellWithIndexpath(UITableViewCell cellView, NSIndexPath indexpath) {
        Bundle bundle = new Bundle();
        // Passes the selected day, so the detail screen opens on the same date.
        bundle.putLong(EXTRA_TIME_MILLIES, this.dateSelectionBar.getNowTimeInMillis());

        // Row indexes follow the list order set in onViewCreated; rows beyond 3 do nothing.
        if (indexpath.row == 0){
            StepsDetailFragment stepsDetailFragment = new StepsDetailFragment();
            stepsDetailFragment.setArguments(bundle);
            this.replaceWithAddToBack(stepsDetailFragment, StepsDetailFragment.class.getSimpleName());
        }else if (indexpath.row == 1){
            HeartRateDetailFragment heartRateDetailFragment = new HeartRateDetailFragment();
            heartRateDetailFragment.setArguments(bundle);
            this.replaceWithAddToBack(heartRateDetailFragment, HeartRateDetailFragment.class.getSimpleName());
        }else if (indexpath.row == 2){
            ExerciseDetailFragment exerciseDetailFragment = new ExerciseDetailFragment();
            exerciseDetailFragment.setArguments(bundle);
            this.replaceWithAddToBack(exerciseDetailFragment, ExerciseDetailFragment.class.getSimpleName());
        }else if (indexpath.row == 3){
            SleepDetailFragment sleepDetailFragment = new SleepDetailFragment();
            sleepDetailFragment.setArguments(bundle);
            this.replaceWithAddToBack(sleepDetailFragment, SleepDetailFragment.class.getSimpleName());
        }
    }


    /********************************************************************************
     ********************************************************************************
     ************      IOnDateSelectionChangedListener
     ********************************************************************************
     ********************************************************************************/
    @Override
    public synchronized void onDateSelectionChanged(final UIDateSelectionBar dateSelectionBar) {
        // For today, data comes from memory on the calling thread. Each past-date selection starts
        // its own thread without cancelling earlier ones.
        if (dateSelectionBar.isTodaySelected()) {
            setSportData(this.getDataManager().todayTotalInfo);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The date is read inside the thread, so it reflects the bar at the moment the
                    // thread runs.
                    String dateStr = BHSQLiteOpenHelper.formatDateStr(dateSelectionBar.getNowTimeInMillis());
                    byte[] totalSportInfoBytes = BHSQLiteOpenHelper.getInstance(SportsFragment.this.getContext()).readSportInfo(dateStr, BHSQLiteOpenHelper.KEY_SPORT_TOTAL);
                    // The tab may have left its activity during the read; its strings are then out
                    // of reach, and its rows are no longer shown.
                    if (SportsFragment.this.getActivity() == null){
                        return;
                    }
                    if (totalSportInfoBytes == null){
                        // No stored record for that day shows every row as zero.
                        setSportData(null);
                    } else {
                        BHTotalSportInfo totalSportInfo = new BHTotalSportInfo();
                        totalSportInfo.parseWithBytes(totalSportInfoBytes);
                        setSportData(totalSportInfo);
                    }
                }
            }).start();
        }
    }


    /********************************************************************************
     ********************************************************************************
     ************      JKVObserver
     ********************************************************************************
     ********************************************************************************/
    @Override
    public void receivedNotification(String notification, Object object) {
    }

    @Override
    public void observeValue(Object valueObject, String keyPath, String changeKind) {
        // Only did-change notifications are acted on.
        if (changeKind.equals(JKVObservable.KVO_DID_CHANGE)){
            if (keyPath.equals(BHUartBinder.VARNAME_CONNECTIONSTATE)){
                // The value arrives boxed and is unboxed for the switch in updateConnectState.
                this.updateConnectState((Integer) valueObject);
            }else if (keyPath.equals(BHDataManager.OBSERVABLE_VAR_SPORT_TOTAL)){//更新数据
                // Live totals describe today only, so a past day on screen is not overwritten.
                if (this.dateSelectionBar.isTodaySelected()) {
                    setSportData((BHTotalSportInfo) valueObject);
                }
            }
        }
    }

    /**
     * Posted to the UI thread because it changes the title bar and is called both from onResume
     * and from observer callbacks.
     */
    private void updateConnectState(final int connectState){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any state other than the three handled leaves the icon unchanged.
                switch (connectState){
                    // connected
                    case BHUartBinder.UART_PROFILE_CONNECTED:{
                        // Stops the animation before swapping the icon, so it does not keep
                        // running once it is no longer shown.
                        if(connectingAnimationDrawable.isRunning())
                            connectingAnimationDrawable.stop();
                        titleBar.setRightTitleDrawable(connectedDrawable);
                    }
                    break;
                    // connecting
                    case BHUartBinder.UART_PROFILE_CONNECTING:{
                        titleBar.setRightTitleDrawable(connectingAnimationDrawable);
                        // The drawable is set first, so the animation that starts is the one on
                        // screen.
                        connectingAnimationDrawable.start();

                    }
                    break;
                    // disconnected
                    case BHUartBinder.UART_PROFILE_DISCONNECTED:{
                        if(connectingAnimationDrawable.isRunning())
                            connectingAnimationDrawable.stop();
                        titleBar.setRightTitleDrawable(disconnectedDrawable);

                    }
                    break;
                }
            }
        });
    }


    /**
     * May run on the UI thread for today, on a worker thread for a past day, or on the observer's
     * thread. The fields of the cell data are written on the calling thread, and only the row
     * reloads are posted.
     */
    private void setSportData(BHTotalSportInfo totalSportInfo){
        int stepsNum = 0;
        int kCalNum = 0;
        float distanceNum = 0;
        float progressNum = 0;
        int latesHearRate=0;
        int exerciseMinuteNum = 0;
        int sleepMinuteNum = 0;
        if (totalSportInfo != null) {
            stepsNum = totalSportInfo.todaySteps;
            kCalNum = totalSportInfo.todayCalories;
            distanceNum = totalSportInfo.getTodayDistance();
            // Progress is measured against the user's steps goal from the data manager.
            progressNum = totalSportInfo.getStepsArchivedPercent(this.getDataManager().userInfo.stepsGoal);
            latesHearRate =totalSportInfo.latesHeart;
            exerciseMinuteNum = totalSportInfo.todayExerciseMinutes;
            sleepMinuteNum = totalSportInfo.todaySleepMinutes;
        }
        BriefSportCellData briefSportCellData = (BriefSportCellData) this.allCellDataArrayList.get(0);
        briefSportCellData.stepsNum = stepsNum;
        briefSportCellData.calorieNum = kCalNum;
        briefSportCellData.progress = progressNum;
        // The distance is treated as kilometres; in imperial mode it is converted with
        // ImperialUtils and the mile unit string is used.
        if (this.getDataManager().userInfo.isImperial()){
            briefSportCellData.distanceNum = (float)ImperialUtils.kilometer_to_mile(distanceNum);
            briefSportCellData.distanceUnit = this.getString(R.string.unit_mile);
        } else {
            briefSportCellData.distanceNum = distanceNum;
            briefSportCellData.distanceUnit = this.getString(R.string.unit_km);
        }

        SportItemCellData sportItemCellData = (SportItemCellData) this.allCellDataArrayList.get(1);
        sportItemCellData.number = latesHearRate;

        sportItemCellData = (SportItemCellData) this.allCellDataArrayList.get(2);
        sportItemCellData.number = exerciseMinuteNum;

        SportSleepItemCellData sportSleepItemCellData = (SportSleepItemCellData)this.allCellDataArrayList.get(3);
        // For example, 437 sleep minutes becomes 7 hours and 17 minutes.
        sportSleepItemCellData.sleepHour = sleepMinuteNum / 60;
        sportSleepItemCellData.sleepMinute = sleepMinuteNum % 60;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloads all four rows, since every one of them may have changed.
                fakeTableView.reloadCellForIndexPath(allCellDataArrayList.get(0).getIndexPath());
                fakeTableView.reloadCellForIndexPath(allCellDataArrayList.get(1).getIndexPath());
                fakeTableView.reloadCellForIndexPath(allCellDataArrayList.get(2).getIndexPath());
                fakeTableView.reloadCellForIndexPath(allCellDataArrayList.get(3).getIndexPath());
            }
        });
    }

    /**
     * Active only between onResume and onPause. When the day changes it snaps the bar back to
     * today and reloads, so the rows do not keep showing the day that just ended.
     */
    private BroadcastReceiver dateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action, or an intent without an action, is ignored.
            if ((action!=null)&&(action.equals(BHAlarmTaskManager.ACTION_ALARM_DATE_CHANGED))){
                dateSelectionBar.resetToToday();
                onDateSelectionChanged(dateSelectionBar);
            }
        }
    };
}
