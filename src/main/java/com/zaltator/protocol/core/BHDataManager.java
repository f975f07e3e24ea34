/*
 * Keeps the app's in-memory copy of a wearable's data: user settings, alarms, device info, device
 * time and today's sport records. It also loads that data from preferences and the local SQLite
 * store, refreshes it over the UART link and publishes each change through KVO key paths and named
 * notifications. onMainActivityCreated loads the cache on a worker thread, and onMainActivityStart
 * hooks up the connection observer, the date-change receiver and an hourly timer. When the link
 * reports connected, readDataFromDevice sends a batch of asynchronous reads whose replies come
 * back through readCallBack. That callback routes each reply by operation and tn to an update
 * method that parses, stores and notifies; a fresh total for today in turn requests today's detail
 * records. Writes started by saveUserInfo, saveAlarms and removeDevice finish in writeCallBack,
 * which uses the pending tempUserInfo and tempAlarmsBytes fields.
 */
package com.zaltator.protocol.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.IBHNotifyIndication;
import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.protocol.jkvo.BaseJKVOObserver;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.objects.BHAlarmsInfo;
import com.zaltator.protocol.objects.BHDeviceDate;
import com.zaltator.protocol.objects.BHDeviceInfo;
import com.zaltator.protocol.objects.BHExerciseInfo;
import com.zaltator.protocol.objects.BHHeartInfo;
import com.zaltator.protocol.objects.BHSleepInfo;
import com.zaltator.protocol.objects.BHStepsInfo;
import com.zaltator.protocol.objects.BHStoreDateInfo;
import com.zaltator.protocol.objects.BHStoreDateItem;
import com.zaltator.protocol.objects.BHTotalSportInfo;
import com.zaltator.protocol.objects.BHUserInfo;
import com.zaltator.protocol.util.BHUserPreference;
import com.zaltator.protocol.util.CommandName;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton that is both a JKVObservable publisher and the push listener registered
 * with BHUartBinder. Its cached fields are written from worker threads, timer threads and command
 * callbacks.
 */
public class BHDataManager extends JKVObservable implements IBHNotifyIndication {


    // ============================================================================================
    // ====================================== Field ===============================================

    private final Context applicationContext;

    /**
     * Key paths passed to didSetKVO together with the refreshed object. Each cached object has its
     * own key, and the same key is used whenever that object is refreshed.
     */
    public static final String OBSERVABLE_VAR_USERINFO = "UserInfo";
    public static final String OBSERVABLE_VAR_ALARMSINFO = "AlarmsInfo";
    public static final String OBSERVABLE_VAR_SPORT_TOTAL = "SportTotal";
    public static final String OBSERVABLE_VAR_SPORT_WALKSTEP = "WalkStep";
    public static final String OBSERVABLE_VAR_SPORT_WALKHEART = "WalkHeart";
    public static final String OBSERVABLE_VAR_DEVICETIME = "DeviceTime";
    public static final String OBSERVABLE_VAR_SPORT_SLEEP = "SleepAction";
    public static final String OBSERVABLE_VAR_SPORT_EXERCISE = "ExerciseInfo";
    public static final String OBSERVABLE_VAR_DEVICEINO = "DeviceInfo";

    /**
     * Notification names come in triples: start, failed, success. saveUserInfo posts the start
     * name, and writeCallBack posts the outcome when the device replies.
     */
    public static final String NOTIFICATION_SAVING_USERINFO = "SAVING_USERINFO";
    public static final String NOTIFICATION_SAVING_USERINFO_FAILED = "SAVING_USERINFO_FAILED";
    public static final String NOTIFICATION_SAVING_USERINFO_SUCCESS = "SAVING_USERINFO_SUCCESS";

    /**
     * Posted by removeDevice (start) and by the unbind branch of writeCallBack (outcome).
     */
    public static final String NOTIFICATION_REMOVING_DEVICE = "REMOVING_DEVICE";
    public static final String NOTIFICATION_REMOVING_DEVICE_FAILED = "REMOVING_DEVICE_FAILED";
    public static final String NOTIFICATION_REMOVING_DEVICE_SUCCESS = "REMOVING_DEVICE_SUCCESS";

    /**
     * Posted by saveAlarms (start) and by the alarm-write branch of writeCallBack (outcome).
     */
    public static final String NOTIFICATION_SAVING_ALARMS = "SAVING_ALARMS";
    public static final String NOTIFICATION_SAVING_ALARMS_FAILED = "SAVING_ALARMS_FAILED";
    public static final String NOTIFICATION_SAVING_ALARMS_SUCCESS = "SAVING_ALARMS_SUCCESS";


    /**
     * Assigned by resumeData's worker thread. updateUserInfo and savePortrait dereference it
     * without a null check, so they rely on that load having finished.
     */
    public BHUserInfo userInfo;
    public BHAlarmsInfo alarmsInfo;
    public BHDeviceInfo deviceInfo;

    /** 当天的运动详细数据 **/
    public BHTotalSportInfo todayTotalInfo;
    /**
     * Today's detail records. Each is created lazily by its update method, set to null by
     * onDateChanged and then refilled from the database where a row exists.
     */
    public BHStepsInfo todayWalkStepInfo;
    public BHHeartInfo todayWalkHeartInfo;
    public BHExerciseInfo todayExerciseInfo;
    public BHSleepInfo todaySleepActionInfo;

    /**
     * Written only by updateDeviceTime. isNeedSyncDeviceTime reads it, and readCallBack calls that
     * check right after updateDeviceTime, so the field is set by then.
     */
    private BHDeviceDate deviceTimeInfo;                /** 设备时间 **/
    /**
     * A new Timer is built on every onMainActivityStart and cancelled on onMainActivityStop,
     * because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer mReadTodayDetailTimer;

    /**
     * Bit mask of finished sync stages. resetSyncFlag clears it on activity start, on each
     * connection and after a successful unbind. readDataFromDevice sets SyncDataFlagBase once it
     * has sent its full batch of reads.
     */
    private int syncDataFlag = 0;

    /** 同步任务 */
    public static final int SyncDataFlagBase = 1;            /** 同步标志位 通过 (syncDataFlag & 0x00000001) != 0x00000001 判断是否需要同步任务 */

    /**
     * Worked example: the band reads 12:00:00 and the phone reads 12:01:30, so the difference is
     * 90000 ms. That exceeds 60000, so the current time is written to the band.
     */
    private static final long SYGNTIME_DIFF = 60000;            /** 1分钟的毫秒数 手环时间和APP时间的误差超过此值，需要同步时间 目前设置1分钟 */

    /**
     * Decides whether today's data and the history are due for another read. analyzeTodaySportInfo
     * and the RecordsDate reply advance its stamps.
     */
    private BHTimeStampManager mTimeStampManager;
    /**
     * Created lazily by getInstance on first use.
     */
    private static BHDataManager ourInstance;

    // ====================================== end Field===========================================
    // ============================================================================================
    private BHDataManager(Context context) {
        // Holds the application context rather than the caller's, so this long-lived singleton
        // does not keep an Activity reachable.
        applicationContext = context.getApplicationContext();
        mTimeStampManager = new BHTimeStampManager(applicationContext);

    }

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * their argument.
     */
    public static BHDataManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new BHDataManager(context);
        }
        return ourInstance;
    }

    public void onApplicationCreate() {
        Logger.i("onApplicationCreate: YES");
    }

    public void onApplicationTerminate() {
        Logger.i("onApplicationTerminate: YES");
    }

    // ==========================================================================================
    // ========================================== Activity相关 =====================================
    public void onMainActivityCreated() {
        // Returns at once; the cached fields are filled later by the worker thread that resumeData
        // starts.
        resumeData();
    }

    /**
     * Must be paired with onMainActivityStop, which unregisters the same receiver and cancels the
     * timer created here.
     */
    public void onMainActivityStart() {
        Logger.d("onMainActivityStart: YES.");

        // Clearing the flag and the today stamp first means the next connected event runs a
        // complete sync and that today's details are due again.
        resetSyncFlag();
        resetSyncTimeStamp();
        BHUartBinder.getInstance().observeConnectionState(dataManagerObserver);        /** 监控蓝牙连接状态 开始读取信息 */
        BHUartBinder.getInstance().setNotifyListener(this);

        BHAlarmTaskManager.getInstance(applicationContext).start();
        // Routes date-change broadcasts to dateChangedReceiver, which clears and reloads today's
        // records.
        applicationContext.registerReceiver(dateChangedReceiver, BHAlarmTaskManager.getDateChangeIntentFilter());    /** 注册日期改变监听事件 */
        // The first run comes one hour after start, then one every hour, each calling
        // analyzeTodaySportInfo.
        mReadTodayDetailTimer = createSyncDataTimer();

        /** 增加定时同步数据的功能 */
    }

    public void onMainActivityStop() {
        Logger.d("onMainActivityStop: YES.");
        // Stops connection events from starting new reads. The push listener set in
        // onMainActivityStart is not removed here.
        BHUartBinder.getInstance().cancelObserveConnectionState(dataManagerObserver);
        BHAlarmTaskManager.getInstance(applicationContext).stop();
        applicationContext.unregisterReceiver(dateChangedReceiver);

        /** 增加定时同步数据的功能 */
        mReadTodayDetailTimer.cancel();
    }

    public void onMainActivityDestroy() {
        Logger.d("onMainActivityDestroy: YES");

    }

    // ========================================= end Activity相关===================================
    //===========================================================================================

    private void resumeData() {
        // Preference and SQLite reads are blocking I/O, so they run off the caller's thread. Until
        // this thread finishes, the cached fields can still be null when other threads read them.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                userInfo = BHUserInfo.readFromPreference(applicationContext);                                       // 读取SharedPreference中的数据
                alarmsInfo = BHAlarmsInfo.resumeFromPreference(applicationContext);
                deviceInfo = BHDeviceInfo.resumeFromPreference(applicationContext);
                // Applies the stored 12/24-hour choice to the shared time system before any device
                // reply arrives.
                BHTimeSystem.getInstance().setIs12HourSystem(userInfo.is12HourSystem());
                resumeSportInfoFromDB();                                                                            //读取本地缓存数据
            }
        });
        thread.start();
    }

    /**
     * Restores each of the five kinds of today's data from its own database key. Every update call
     * passes false, so the data is only parsed: nothing is written back, no KVO change is
     * published and no device read is started. A missing row leaves the field as it is, which is
     * null after a date change.
     */
    private void resumeSportInfoFromDB() {
        BHSQLiteOpenHelper sqLiteOpenHelper = BHSQLiteOpenHelper.getInstance(this.applicationContext);
        // The lookup key comes from the phone's clock. When storing, the update methods instead
        // build the key from the date carried inside each record.
        String today = BHSQLiteOpenHelper.formatDateStr(System.currentTimeMillis());
        /** 数据库中是否有当天运动的总数据?  */
        byte[] sptTotal = sqLiteOpenHelper.readSportInfo(today, BHSQLiteOpenHelper.KEY_SPORT_TOTAL);
        if (sptTotal != null) {
            updateTodaySportTotalData(sptTotal, false);
        } else {
            Logger.d("数据库中没有当天运动总数据");
        }

        /** 数据库中是否有当天步数的详细数据 */
        byte[] sptWalk = sqLiteOpenHelper.readSportInfo(today, BHSQLiteOpenHelper.KEY_SPORT_WALK);
        if (sptWalk != null) {
            updateTodayDetailStepData(sptWalk, false);
        } else {
            Logger.d("数据库中没有当天步数详细数据");
        }
        /** 数据库中是否有当天心率的详细数据 */
        byte[] sptHeart = sqLiteOpenHelper.readSportInfo(today, BHSQLiteOpenHelper.KEY_SPORT_HEART);
        if (sptHeart != null) {
            updateTodayDetailHeartData(sptHeart, false);
        } else {
            Logger.d("数据库中没有当天心率详细数据");
        }
        /** 数据库中是否有当天训练的详细数据 */
        byte[] sptExercise = sqLiteOpenHelper.readSportInfo(today, BHSQLiteOpenHelper.KEY_SPORT_Exercise);
        if (sptExercise != null) {
            updateTodayDetailExerciseData(sptExercise, false);
        } else {
            Logger.d("数据库中没有当天训练详细数据");
        }
        /** 数据库中是否有当天睡眠的详细数据 */
        byte[] sptSleep = sqLiteOpenHelper.readSportInfo(today, BHSQLiteOpenHelper.KEY_SPORT_SLEEP);
        if (sptSleep != null) {
            updateTodayDetailSleepData(sptSleep, false);
        } else {
            Logger.d("数据库中没有当天睡眠详细数据");
        }
    }

    /**
     * Called on activity start, on every connection and after a successful unbind.
     */
    private void resetSyncFlag() {
        // 当蓝牙连接成功之后，应该把syncDataFlag = 0;
        this.syncDataFlag = 0;
    }

    /**
     * Restarts the interval for reading today's details, so the first total received after start
     * requests them again.
     */
    private void resetSyncTimeStamp() {
        if (mTimeStampManager != null) {
            mTimeStampManager.resetSyncTodayTime();
        }
    }

    /**
     * Nulls all five records before the reload, so a kind with no row for the new day stays null.
     * analyzeTodaySportInfo then does nothing until a new total arrives.
     */
    private void onDateChanged() {
        todayTotalInfo = null;
        todayWalkStepInfo = null;
        todayWalkHeartInfo = null;
        todayExerciseInfo = null;
        todaySleepActionInfo = null;
        this.resumeSportInfoFromDB();           /** 重新读取数据库中当天的数据 */
    }

    /**
     * The do/while(false) block lets the flag check skip the whole batch with a break. Every read
     * here is asynchronous, so the flag is set once the requests are sent, not when replies
     * arrive. The order is time, user info, device info, alarms, today's total, then history
     * dates.
     */
    private void readDataFromDevice() {
        Logger.d("开始从手环读取数据");
        do {
            if ((syncDataFlag & SyncDataFlagBase) == SyncDataFlagBase) {
                break;
            }

            /**  同步设备的各种信息  */
            BHUartBinder.getInstance().readDeviceTime(readCallBack);
            BHUartBinder.getInstance().readUserInfo(readCallBack);
            BHUartBinder.getInstance().readDeviceInfo(readCallBack);
            BHUartBinder.getInstance().readAlarmsInfo(readCallBack);

            // The mark is set by readCallBack when a user, alarm or device-info read fails, and is
            // cleared here at the start of every full read.
            if (BHUserPreference.isNeedSyncUserinfo(applicationContext)) {
                BHUserPreference.setNeedSyncUserinfo(applicationContext, false);
            }

            /**  同步运动信息  */
            /** 同步当天详细的运动数据 */
            readTodaySportData();

            /** 如果当前的时间 与 上次快速同步时间的差值 大于设定的时间间隔  */
            readOldSportData();

            syncDataFlag |= SyncDataFlagBase;
        } while (false);
    }

    /** 读取当天运动的总数据 */
    private void readTodaySportData() {
        // The reply arrives in readCallBack with tn 0, which stores the total and then calls
        // analyzeTodaySportInfo to request the detail records.
        BHUartBinder.getInstance().readSportTotalInfo(BHCommands.EXT_CMD_SPORTINFO_T0, readCallBack);
    }

    /** 同步历史数据  */
    private void readOldSportData() {
        /** 快速同步历史数据 */
        if (mTimeStampManager.isNeedReadOldSport()) {
            // The reply is handled by the RecordsDate branch of readCallBack. That branch advances
            // the history stamp only when the read succeeds, so a failed read stays due.
            BHUartBinder.getInstance().readFlashRecordDate(readCallBack);
        } else {
            Logger.d("readOldSportData: 距离上次读取历史数据时间未超过设置间隔");
        }
    }


    /**
     * Requests today's detail records, but only for the kinds whose total in todayTotalInfo is
     * above zero, which avoids reading empty records. With no total loaded yet (no sync since the
     * start or since midnight, when the hourly timer runs) it reads nothing.
     */
    private void analyzeTodaySportInfo() {
        if (todayTotalInfo == null) {
            return;
        }
        /** 距离上次读取当天运动数据的时间未超过设定的间隔 */
        if (!mTimeStampManager.isNeedReadTodaySport()) {
            Logger.d("analyzeTodaySportInfo: 距离上次读取当天数据时间未超过设置间隔");
            return;
        }
        // The stamp moves before any request is sent, so a reply to the total or the hourly timer
        // arriving inside the interval does not ask for the same details again.
        mTimeStampManager.updateSyncTodayTime();
        /** 读取当天的运动步数 */
        int temp = todayTotalInfo.todaySteps;
        // Each kind is requested only when its total is positive. For example, todaySteps 0 and
        // latesHeart 72 lead to a heart read and no step read.
        if (temp > 0) {
            BHUartBinder.getInstance().readSportWalkInfo(BHCommands.EXT_CMD_SPORTINFO_T0, readCallBack);
        } else {
            Logger.d("今天的总步数 <= 0");
        }
        /** 读取当天的心率值 */
        temp = todayTotalInfo.latesHeart;
        if (temp > 0) {
            BHUartBinder.getInstance().readSportHeartInfo(BHCommands.EXT_CMD_SPORTINFO_T0, readCallBack);
        } else {
            Logger.d("最近一次心率值 <= 0");
        }
        /** 读取当天的训练值 */
        temp = todayTotalInfo.todayExerciseMinutes;
        if (temp > 0) {
            BHUartBinder.getInstance().readExerciseInfo(BHCommands.EXT_CMD_SPORTINFO_T0, readCallBack);
        } else {
            Logger.d("今天的训练时间 <= 0");
        }
        /** 读取当天的睡眠时间 */
        temp = todayTotalInfo.todaySleepMinutes;
        if (temp > 0) {
            BHUartBinder.getInstance().readSportSleepInfo(BHCommands.EXT_CMD_SPORTINFO_T0, readCallBack);
        } else {
            Logger.d("今天的睡眠时间 <= 0");
        }
    }

    /**
     * content is the 1-based position of a stored record in the band's date list, and 0 means no
     * record. localContent is the database's flag byte for that date. Each hasXData test skips a
     * kind already stored locally, so only the missing kinds are requested.
     */
    private void analyzeSyncOldSportInfo(BHStoreDateItem dateItem, byte content, byte localContent) {
        /** 手环上的flash无存储记录 */
        if (content == 0) {
            return;
        }
        // BHCommands.getTN turns the record position into the tn sent with each read below.
        Byte tn = BHCommands.getTN(content);
        /** 读取flash中本地尚未保存的记录数据 */
        if (!BHSQLiteOpenHelper.hasTotalData(localContent)) {
            BHUartBinder.getInstance().readSportTotalInfo(tn, readCallBack);         // BHUartBinder数据读取命令
        }
        if (!BHSQLiteOpenHelper.hasWalkData(localContent)) {
            BHUartBinder.getInstance().readSportWalkInfo(tn, readCallBack);
        }
        if (!BHSQLiteOpenHelper.hasHeartData(localContent)) {
            BHUartBinder.getInstance().readSportHeartInfo(tn, readCallBack);
        }
        if (!BHSQLiteOpenHelper.hasSleepData(localContent)) {
            BHUartBinder.getInstance().readSportSleepInfo(tn, readCallBack);
        }
        if (!BHSQLiteOpenHelper.hasExerciseData(localContent)) {
            BHUartBinder.getInstance().readExerciseInfo(tn, readCallBack);
        }
    }

    /**
     * 60 * 60 * 1000 = 3600000 ms is used both as the initial delay and as the repeat period.
     */
    private Timer createSyncDataTimer() {
        Timer timer = new Timer();
        int duration = 60 * 60 * 1000;     //1小时
        timer.schedule(createSyncDataTask(), duration, duration);
        return timer;
    }

    private TimerTask createSyncDataTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.d("readDataTAsk->run: YES.");
                // Runs on the Timer's own thread, not the UI thread.
                BHDataManager.this.analyzeTodaySportInfo();
            }
        };
    }

    // ====================================================================================================//
    // IBHNotifyIndication

    @Override
    public void onNotifyDataReceived(BHMessage msg) {
        // Handles data the band pushes on its own. Only today's total (the detail-read opcode with
        // tn 0) is handled, by the same path as a requested total, which stores it and may request
        // the detail records. All other pushes are ignored.
        byte op = (byte) msg.arg1;
        byte tn = (byte) msg.arg2;
        byte[] data = (byte[]) msg.obj;

        if (op == BHCommands.CMD_ID_SPORTDETAIL_READ && tn == 0) {
            updateTodaySportTotalData(data, true);
        }
    }

    /**
     * 判断手环和APP的时间是否需要同步
     */
    private boolean isNeedSyncDeviceTime() {
        //得到与时间戳的差值
        long diff = Math.abs(System.currentTimeMillis() - this.deviceTimeInfo.getTimeMillis());
        // Math.abs makes a band that is ahead count the same as one that is behind.
        if (diff > SYGNTIME_DIFF) {
            Logger.d("需要同步时间 - 设备时间与APP时间差值: %d 毫秒", diff);
            return true;
        } else {
            Logger.d("设备时间与APP时间差值: %d 毫秒", diff);
            return false;
        }
    }

    // ====================================================================================================
    private void updateDeviceTime(byte[] data) {
        // Created once and then parsed into in place on each later read.
        if (this.deviceTimeInfo == null) {
            this.deviceTimeInfo = new BHDeviceDate();
        }
        this.deviceTimeInfo.parseWithBytes(data);
        this.didSetKVO(OBSERVABLE_VAR_DEVICETIME, this.deviceTimeInfo);
    }

    private void updateDeviceInfo(byte[] data) {
        if (this.deviceInfo == null) {
            this.deviceInfo = new BHDeviceInfo();
        }
        this.deviceInfo.parseWithBytes(data);
        // Saved to preferences before publishing, so resumeData finds the latest device info on
        // the next launch.
        this.deviceInfo.saveToPreference(this.applicationContext);
        this.didSetKVO(OBSERVABLE_VAR_DEVICEINO, this.deviceInfo);
    }

    /**
     * 解析返回的用户设置信息,并监听
     * @param data
     */
    private void updateUserInfo(byte[] data) {
        // Parses into the existing object, so any observer holding the userInfo reference sees the
        // new values.
        this.userInfo.parseWithBytes(data);     //将获得的用户数据解析，保存在userInfo中
        this.userInfo.saveToPreference(this.applicationContext);        //保存至Preference
        Logger.d("updateUserInfo: " + this.userInfo.toString());
        // Keeps the shared 12/24-hour setting in line with what the band reports.
        BHTimeSystem.getInstance().setIs12HourSystem(this.userInfo.is12HourSystem());
        this.didSetKVO(OBSERVABLE_VAR_USERINFO, this.userInfo);
    }

    /**
     * Used after a confirmed write: reset applies tempInfo to the existing userInfo object instead
     * of replacing the reference. A null tempInfo, for example a second reply after the pending
     * value was cleared, changes nothing.
     */
    private void updateUserInfo(BHUserInfo tempInfo) {
        if (tempInfo == null) {
            return;
        }
        this.userInfo.reset(tempInfo);
        this.userInfo.saveToPreference(this.applicationContext);
        this.didSetKVO(OBSERVABLE_VAR_USERINFO, this.userInfo);
        BHTimeSystem.getInstance().setIs12HourSystem(this.userInfo.is12HourSystem());
    }

    /**
     * 解析返回的闹钟设置信息,并监听
     * @param data
     */
    private void updateAlarms(byte[] data) {
        // Unlike userInfo, a missing alarms object is created here rather than dereferenced.
        if (this.alarmsInfo == null) {
            this.alarmsInfo = new BHAlarmsInfo();
        }
        this.alarmsInfo.parseWithBytes(data);      //将获得的闹钟数据解析，保存在alarmInfo中
        this.alarmsInfo.saveToPreference(this.applicationContext);
        this.didSetKVO(OBSERVABLE_VAR_ALARMSINFO, alarmsInfo);
    }

    /**
     * 解析返回的今日步数、状态、卡路里总信息,并监听
     * @param data
     */
    private void updateTodaySportTotalData(byte[] data, boolean checkContent) {
        // With checkContent false (the database restore), the data is only parsed. With true (a
        // device reply), it is stored, published and then used to decide which detail records to
        // request.
        if (this.todayTotalInfo == null) {
            this.todayTotalInfo = new BHTotalSportInfo();
        }
        this.todayTotalInfo.parseWithBytes(data);
        /** 不同步数据，只解析即可 */
        if (!checkContent) {
            return;
        }
        Logger.d("updateTodaySportTotalData: " + this.todayTotalInfo.toString());
        /** 把数据保存到本地SQLite */
        String sqlDateStr = BHSQLiteOpenHelper.formatDateStr(todayTotalInfo.year, todayTotalInfo.month, todayTotalInfo.day);
        BHSQLiteOpenHelper.getInstance(this.applicationContext).insertTodaySportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, sqlDateStr, data);
        /** 发生数据变化通知进行监听 */
        this.didSetKVO(OBSERVABLE_VAR_SPORT_TOTAL, this.todayTotalInfo);
        // This call chains the detail reads from each stored total, subject to the interval kept
        // by mTimeStampManager.
        this.analyzeTodaySportInfo();
    }

    /**
     * 解析返回的今日步数值,并监听
     * @param data
     */
    private void updateTodayDetailStepData(byte[] data, boolean syncData) {
        // Same pattern as the total: parse always; store and publish only for device replies
        // (syncData true).
        if (this.todayWalkStepInfo == null) {
            this.todayWalkStepInfo = new BHStepsInfo();
        }
        this.todayWalkStepInfo.parseWithBytes(data);
        if (!syncData) {
            return;
        }
        // The date key comes from the parsed record, not from the phone's clock.
        String sqlDateStr = BHSQLiteOpenHelper.formatDateStr(this.todayWalkStepInfo.year, this.todayWalkStepInfo.month, this.todayWalkStepInfo.day);
        BHSQLiteOpenHelper.getInstance(this.applicationContext).insertTodaySportInfo(BHSQLiteOpenHelper.KEY_SPORT_WALK, sqlDateStr, data);
        this.didSetKVO(OBSERVABLE_VAR_SPORT_WALKSTEP, this.todayWalkStepInfo);
    }

    /**
     * 解析返回的今日心率值,并监听
     * @param data
     */
    private void updateTodayDetailHeartData(byte[] data, boolean syncData) {
        // Same parse, store and publish pattern, using the heart key and key path.
        if (this.todayWalkHeartInfo == null) {
            this.todayWalkHeartInfo = new BHHeartInfo();
        }
        this.todayWalkHeartInfo.parseWithBytes(data);
        if (!syncData) {
            return;
        }
        String sqlDateStr = BHSQLiteOpenHelper.formatDateStr(this.todayWalkHeartInfo.year, this.todayWalkHeartInfo.month, this.todayWalkHeartInfo.day);
        BHSQLiteOpenHelper.getInstance(this.applicationContext).insertTodaySportInfo(BHSQLiteOpenHelper.KEY_SPORT_HEART, sqlDateStr, data);
        this.didSetKVO(OBSERVABLE_VAR_SPORT_WALKHEART, this.todayWalkHeartInfo);
    }

    /**
     * 解析返回的今日睡眠时间,并监听
     * @param data
     */
    private void updateTodayDetailSleepData(byte[] data, boolean syncData) {
        // Same pattern, using the sleep key and key path.
        if (this.todaySleepActionInfo == null) {
            this.todaySleepActionInfo = new BHSleepInfo();
        }
        this.todaySleepActionInfo.parseWithBytes(data);
        if (!syncData) {
            return;
        }
        String sqlDateStr = BHSQLiteOpenHelper.formatDateStr(this.todaySleepActionInfo.year, this.todaySleepActionInfo.month, this.todaySleepActionInfo.day);
        BHSQLiteOpenHelper.getInstance(this.applicationContext).insertTodaySportInfo(BHSQLiteOpenHelper.KEY_SPORT_SLEEP, sqlDateStr, data);
        this.didSetKVO(OBSERVABLE_VAR_SPORT_SLEEP, this.todaySleepActionInfo);
    }

    /**
     * 解析返回的今日训练时间及热量,并监听
     * @param data
     */
    private void updateTodayDetailExerciseData(byte[] data, boolean syncData) {
        // Same pattern; BHExerciseInfo parses through parseWithData.
        if (this.todayExerciseInfo == null) {
            this.todayExerciseInfo = new BHExerciseInfo();
        }
        this.todayExerciseInfo.parseWithData(data);
        if (!syncData) {
            return;
        }
        String sqlDateStr = BHSQLiteOpenHelper.formatDateStr(this.todayExerciseInfo.year, this.todayExerciseInfo.month, this.todayExerciseInfo.day);
        BHSQLiteOpenHelper.getInstance(this.applicationContext).insertTodaySportInfo(BHSQLiteOpenHelper.KEY_SPORT_Exercise, sqlDateStr, data);
        this.didSetKVO(OBSERVABLE_VAR_SPORT_EXERCISE, this.todayExerciseInfo);
    }

    /**
     * 解析历史数据返回的信息
     * @param data
     */
    private void updateFlashRecordsDate(byte[] data) {
        // Parses the band's list of dates that have stored records and, for each one, compares it
        // with what the database already holds for that date.
        Logger.d("updateFlashRecordsDate: YES");
        BHStoreDateInfo storeInfo = new BHStoreDateInfo();
        storeInfo.parseWithBytes(data);
        Logger.d("updateFlashRecordsDate: " + storeInfo.toString());
        try {
            // Any exception is caught and printed, which ends the loop for the remaining items.
            // The caller still advances the history stamp after this method returns.
            int size = storeInfo.recordItemArrayList.size();
            for (int i = 0; i < size; i++) {
                BHStoreDateItem item = storeInfo.recordItemArrayList.get(i);
                String sqlDateStr = BHSQLiteOpenHelper.formatDateStr(item.recordYear, item.recordMonth, item.recordDay);
                /** localContent的值代表的是本地已保存的当天数据类型 */
                byte localContent = BHSQLiteOpenHelper.getInstance(this.applicationContext).queryRecordFlag(sqlDateStr);
                /** 根据本地记录标志判断需要读取的历史数据 */
                this.analyzeSyncOldSportInfo(item, (byte) (i + 1), localContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存当天的历史数据到数据库
     * @param sqlTable
     * @param data
     */
    private void saveOldSportInfo(String sqlTable, byte[] data) {
        /** 日期校验 */
        do {
            // The record must begin with a 4-byte date header; anything shorter is not stored.
            if (data.length < 4) {
                break;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // Little-endian byte order: a year of 2024 (0x07E8) arrives as the bytes E8 07,
            // followed by one month byte and one day byte.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            short year = buffer.getShort();
            byte month = buffer.get();
            byte day = buffer.get();
            // clear only resets the buffer's position and limit; the whole data array, header
            // included, is what gets stored.
            buffer.clear();
            // Only the year is range-checked; a record dated outside 2010–2100 is dropped.
            if (year < 2010 || year > 2100) {
                Logger.d("saveOldSportInfo: The year is illegal.");
                break;
            }
            String sqlDateStr = BHSQLiteOpenHelper.formatDateStr(year, month, day);
            BHSQLiteOpenHelper.getInstance(this.applicationContext).insertOldSportInfo(sqlTable, sqlDateStr, data);
        } while (false);
    }


    // ====================================================================================================
    public void registerNotificationForSavingUserInfo(JKVObserver observer) {
        // Subscribes one observer to all three stages; unregisterNotificationForSavingUserInfo
        // removes the same three names.
        this.registerNotificationWithName(observer, NOTIFICATION_SAVING_USERINFO);
        this.registerNotificationWithName(observer, NOTIFICATION_SAVING_USERINFO_FAILED);
        this.registerNotificationWithName(observer, NOTIFICATION_SAVING_USERINFO_SUCCESS);
    }

    public void unregisterNotificationForSavingUserInfo(JKVObserver observer) {
        this.unregisterNotificationWithName(observer, NOTIFICATION_SAVING_USERINFO);
        this.unregisterNotificationWithName(observer, NOTIFICATION_SAVING_USERINFO_FAILED);
        this.unregisterNotificationWithName(observer, NOTIFICATION_SAVING_USERINFO_SUCCESS);
    }

    /**
     * Subscribes one observer to all three unbind stages; the matching unregister method removes
     * the same three names.
     */
    public void registerNotificationForRemovingDevice(JKVObserver observer) {
        this.registerNotificationWithName(observer, NOTIFICATION_REMOVING_DEVICE);
        this.registerNotificationWithName(observer, NOTIFICATION_REMOVING_DEVICE_FAILED);
        this.registerNotificationWithName(observer, NOTIFICATION_REMOVING_DEVICE_SUCCESS);
    }

    public void unregisterNotificationForRemovingDevice(JKVObserver observer) {
        this.unregisterNotificationWithName(observer, NOTIFICATION_REMOVING_DEVICE);
        this.unregisterNotificationWithName(observer, NOTIFICATION_REMOVING_DEVICE_FAILED);
        this.unregisterNotificationWithName(observer, NOTIFICATION_REMOVING_DEVICE_SUCCESS);
    }

    /**
     * Subscribes one observer to all three alarm-saving stages; the matching unregister method
     * removes the same three names.
     */
    public void registerNotificationForSavingAlarms(JKVObserver observer) {
        this.registerNotificationWithName(observer, NOTIFICATION_SAVING_ALARMS);
        this.registerNotificationWithName(observer, NOTIFICATION_SAVING_ALARMS_FAILED);
        this.registerNotificationWithName(observer, NOTIFICATION_SAVING_ALARMS_SUCCESS);
    }

    public void unregisterNotificationForSavingAlarms(JKVObserver observer) {
        this.unregisterNotificationWithName(observer, NOTIFICATION_SAVING_ALARMS);
        this.unregisterNotificationWithName(observer, NOTIFICATION_SAVING_ALARMS_FAILED);
        this.unregisterNotificationWithName(observer, NOTIFICATION_SAVING_ALARMS_SUCCESS);
    }

    // ============================================================================================ //
    // ========================================== public ========================================== //

    // =============================================================================================
    // User interface, public method
    private BHUserInfo tempUserInfo;

    public int saveUserInfo(BHUserInfo tempUserInfo) {
        // Only one pending save is tracked: calling again before the reply replaces the value that
        // writeCallBack will apply.
        this.tempUserInfo = tempUserInfo;
        byte[] bytes = tempUserInfo.getDataBytes();                                             //获取要储存的信息字节流
        int writeStatus = BHUartBinder.getInstance().writeUserInfo(bytes, writeCallBack);       //调用writeUserInfo，将信息写人
        // The start notification is posted only when the request is accepted. If it is rejected,
        // no notification is posted and the caller must check the returned status.
        if (writeStatus == BHCommandManager.REQUESTRESULT_SUCCESS) {
            this.postNotificationWithName(NOTIFICATION_SAVING_USERINFO, null);
        }
        return writeStatus;
    }

    // =============================================================================================
    // User interface, public method
    public void removeDevice() {
        // The start notification is posted before anything is sent. On success, writeCallBack
        // deletes the stored device record and clears the sync flag.
        this.postNotificationWithName(NOTIFICATION_REMOVING_DEVICE, null);
        BHUartBinder.getInstance().setAutoConnect(false);
        BHUartBinder.getInstance().unbondDevice(this.writeCallBack);
    }

    private byte[] tempAlarmsBytes;

    public void saveAlarms(byte[] bytes) {
        // Unlike saveUserInfo, the start notification is posted without checking whether the write
        // request was accepted.
        this.postNotificationWithName(NOTIFICATION_SAVING_ALARMS, null);
        // Kept so writeCallBack can parse these bytes into alarmsInfo only after the band confirms
        // the write; the cached alarms stay unchanged until then.
        this.tempAlarmsBytes = bytes;
        BHUartBinder.getInstance().writeAlarmsInfo(bytes, this.writeCallBack);
    }


    public void savePortrait(String filePath) {
        // Changes the in-memory object only; no preference write or KVO change happens here.
        this.userInfo.portraitPath = filePath;
    }

    // ======================================= end public ========================================= //
    // ============================================================================================ //
    // ====================================== observer ============================================ //


    private BaseJKVOObserver dataManagerObserver = new BaseJKVOObserver() {

        // Named notifications are not used by this observer; only key-path changes matter.
        @Override
        public void receivedNotification(String name, Object obj) {

        }

        @Override
        public void observeValue(Object newValue, String keyPath, String kind) {
            // Only completed changes (KVO_DID_CHANGE) of the connection-state key are acted on;
            // any other key path or kind falls through.
            if (kind.equals(KVO_DID_CHANGE)) {
                switch (keyPath) {
                    case UartBindingManager.VARNAME_CONNECTIONSTATE://连接状态改变时，监控服务连接状态
                        // The new value arrives boxed and is unboxed to the state constant.
                        int state = (int) newValue;
                        // Connected is the state after which the full read sequence runs on a
                        // new thread, so the UART calls stay off the notifying thread.
                        if (state == UartBindingManager.UART_PROFILE_CONNECTED) {
                            new Thread(new Runnable() {            //读取设备信息、闹钟、用户信息
                                @Override
                                public void run() {
                                    // Registers this manager as the push listener again for every
                                    // new connection, then clears the flag so readDataFromDevice
                                    // sends the full batch.
                                    BHUartBinder.getInstance().setNotifyListener(BHDataManager.this);
                                    resetSyncFlag();
                                    readDataFromDevice();                                   //服务连接成功后读取设备时间、用户设置数据、闹钟、设备信息
                                }
                            }).start();
                        }
                        break;
                }
            }
        }
    };

    private ICommandCallback readCallBack = new ICommandCallback() {

        @Override
        public void onCommandCallBack(BHMessage msg) {
            // Reply layout: what is the operation id, arg1 the command, arg2 the tn, arg3 the
            // device's result code and obj the payload.
            int op = msg.what;
            byte cmd = (byte) msg.arg1;
            byte tn = (byte) msg.arg2;
            byte cmd_result = (byte) msg.arg3;

            byte[] data = (byte[]) msg.obj;
            // A reply with no payload is dropped before its result code is looked at, so none of
            // the failure handling below runs for it.
            if (data == null) {
                Logger.d("onCommandCallBack: data is null !");
                return;
            }

            if (op == BHCommands.OperationID_DeviceTime_READ) {
                // The do/while(false) lets a failed result break out and skip the update.
                do {
                    if (cmd_result != BHCommands.CMD_RESULT_SUCCESS) {
                        Logger.d("读取设备时间失败：cmd_result = %d", cmd_result);
                        break;
                    }
                    updateDeviceTime(data);                      //发送数据监听通知
                    // Runs after updateDeviceTime, so deviceTimeInfo already holds the value just
                    // read; the write's reply goes to writeCallBack.
                    if (BHDataManager.this.isNeedSyncDeviceTime()) {
                        byte[] nowByte = BHDeviceDate.getNowTimeBytes();
                        //同步设备时间
                        BHUartBinder.getInstance().writeDeviceTime(nowByte, writeCallBack);
                    }
                } while (false);
            } else if (op == BHCommands.OperationID_UserInfo_READ) {
                do {
                    if (cmd_result != BHCommands.CMD_RESULT_SUCCESS) {
                        Logger.d("读取用户信息失败：cmd_result = %d", cmd_result);
                        // A failed read marks user info as needing sync in preferences; the alarm
                        // and device-info branches set the same mark.
                        BHUserPreference.setNeedSyncUserinfo(applicationContext, true);     //读取失败时,需要同步用户信息
                        break;
                    }
                    updateUserInfo(data);
                } while (false);


            } else if (op == BHCommands.OperationID_Alarm_READ) {
                do {
                    if (cmd_result != BHCommands.CMD_RESULT_SUCCESS) {
                        Logger.d("读取闹钟信息失败：cmd_result = %d", cmd_result);
                        BHUserPreference.setNeedSyncUserinfo(applicationContext, true);     //读取失败时,需要同步用户信息
                        break;
                    }
                    updateAlarms(data);
                } while (false);
            } else if (op == BHCommands.OperationID_DeviceInfo_READ) {
                do {    //设备信息更新读取不成功同步用户信息
                    if (cmd_result != BHCommands.CMD_RESULT_SUCCESS) {
                        Logger.d("读取设备信息失败：cmd_result = %d", cmd_result);
                        BHUserPreference.setNeedSyncUserinfo(applicationContext, true);     //读取失败时,需要同步用户信息
                        break;
                    }
                    updateDeviceInfo(data);
                } while (false);

            } else if (op == BHCommands.OperationID_RecordsDate_READ) {
                do {
                    if (cmd_result != BHCommands.CMD_RESULT_SUCCESS) {
                        Logger.d("读取Flash记录的日期信息失败：cmd_result = %d", cmd_result);
                        break;
                    }
                    // The history stamp is advanced only after a successful date read, and after
                    // every write-back request has been sent.
                    updateFlashRecordsDate(data);
                    /** 读取Flash记录成功 更新同步打点 **/
                    mTimeStampManager.updateSyncOldTime();
                } while (false);

            } else if (op == BHCommands.CMD_ID_SPORTDETAIL_READ) {
                do {
                    if (cmd_result != BHCommands.CMD_RESULT_SUCCESS) {
                        Logger.d("读取 %s 失败：cmd_result = %d", CommandName.cmdToString(cmd, tn), cmd_result);
                        break;
                    }
                    /** 步骤1：存储 */
                    boolean checkContent = true;
                    // tn selects both the day and the kind. Today is 0x00–0x04, which is parsed,
                    // stored and published. Older days use a high nibble of 1–7 and are only
                    // stored. The low nibble gives the kind: 0 total, 1 walk, 2 heart, 3 sleep, 4
                    // exercise. For example, 0x32 goes to the heart table. Any other tn is
                    // ignored.
                    if (tn == (byte) 0x00) { //解析totalData保存入sqlite后,发送数据更新监听通知
                        /** 保存当天的总数据 */
                        updateTodaySportTotalData(data, checkContent);
                        /** 保存当天的详细数据 */
                    } else if (tn == (byte) 0x01) {
                        updateTodayDetailStepData(data, checkContent);
                    } else if (tn == (byte) 0x02) {
                        updateTodayDetailHeartData(data, checkContent);
                    } else if (tn == (byte) 0x03) {
                        updateTodayDetailSleepData(data, checkContent);
                    } else if (tn == (byte) 0x04) {
                        updateTodayDetailExerciseData(data, checkContent);
                    }
                    /** 一天的数据 */
                    else if (tn == 0x10) {
                        // Old records only go to the database; the cached today fields and KVO
                        // observers are not touched.
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, data);
                    } else if (tn == 0x11) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_WALK, data);
                    } else if (tn == 0x12) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_HEART, data);
                    } else if (tn == 0x13) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_SLEEP, data);
                    } else if (tn == 0x14) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_Exercise, data);
                    }
                    /** 二天的数据 */
                    else if (tn == 0x20) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, data);
                    } else if (tn == 0x21) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_WALK, data);
                    } else if (tn == 0x22) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_HEART, data);
                    } else if (tn == 0x23) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_SLEEP, data);
                    } else if (tn == 0x24) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_Exercise, data);
                    }
                    /** 三天的数据 */
                    else if (tn == 0x30) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, data);
                    } else if (tn == 0x31) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_WALK, data);
                    } else if (tn == 0x32) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_HEART, data);
                    } else if (tn == 0x33) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_SLEEP, data);
                    } else if (tn == 0x34) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_Exercise, data);
                    }
                    /** 四天的数据 */
                    else if (tn == 0x40) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, data);
                    } else if (tn == 0x41) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_WALK, data);
                    } else if (tn == 0x42) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_HEART, data);
                    } else if (tn == 0x43) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_SLEEP, data);
                    } else if (tn == 0x44) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_Exercise, data);
                    }
                    /** 五天的数据 */
                    else if (tn == 0x50) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, data);
                    } else if (tn == 0x51) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_WALK, data);
                    } else if (tn == 0x52) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_HEART, data);
                    } else if (tn == 0x53) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_SLEEP, data);
                    } else if (tn == 0x54) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_Exercise, data);
                    }
                    /** 六天的数据 */
                    else if (tn == 0x60) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, data);
                    } else if (tn == 0x61) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_WALK, data);
                    } else if (tn == 0x62) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_HEART, data);
                    } else if (tn == 0x63) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_SLEEP, data);
                    } else if (tn == 0x64) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_Exercise, data);
                    }
                    /** 七天的数据 */
                    else if (tn == 0x70) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_TOTAL, data);
                    } else if (tn == 0x71) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_WALK, data);
                    } else if (tn == 0x72) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_HEART, data);
                    } else if (tn == 0x73) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_SLEEP, data);
                    } else if (tn == 0x74) {
                        saveOldSportInfo(BHSQLiteOpenHelper.KEY_SPORT_Exercise, data);
                    }
                } while (false);
            }

        }
    };

    /**
     * Replies to writes: what is the operation id and arg3 is the device's result code; the
     * payload is not read.
     */
    private ICommandCallback writeCallBack = new ICommandCallback() {

        @Override
        public void onCommandCallBack(BHMessage msg) {
            int op = msg.what;
            byte cmd_result = (byte) msg.arg3;

            if (op == BHCommands.OperationID_DeviceTime_WRITE) {
                if (cmd_result == BHCommands.CMD_RESULT_SUCCESS) {
                    Logger.d("onCommandCallBack: 写入时间成功");
                } else {
                    Logger.d("onCommandCallBack: 写入时间失败");
                }
            } else if (op == BHCommands.OperationID_UserInfo_WRITE) {
                if (cmd_result == BHCommands.CMD_RESULT_SUCCESS) {
                    Logger.d("onCommandCallBack: 保存用户设置成功");
                    postNotificationWithName(NOTIFICATION_SAVING_USERINFO_SUCCESS, null);
                    // The pending value is applied only after success. It is cleared for either
                    // outcome, so a later reply has nothing to apply.
                    updateUserInfo(tempUserInfo);
                } else {
                    Logger.d("onCommandCallBack: 保存用户设置失败! cmd_result = " + cmd_result);
                    postNotificationWithName(NOTIFICATION_SAVING_USERINFO_FAILED, null);
                }
                tempUserInfo = null;
            }
            // Plain if rather than else-if; each operation id matches at most one branch, so only
            // one branch runs for a reply.
            if (op == BHCommands.OperationID_Alarm_WRITE) {
                if (cmd_result == BHCommands.CMD_RESULT_SUCCESS) {
                    Logger.d("onCommandCallBack: 保存闹钟成功");
                    postNotificationWithName(NOTIFICATION_SAVING_ALARMS_SUCCESS, null);
                    // The cached alarms change only here, from the bytes that saveAlarms sent, and
                    // are then saved to preferences.
                    alarmsInfo.parseWithBytes(tempAlarmsBytes);
                    alarmsInfo.saveToPreference(applicationContext);
                } else {
                    Logger.d("onCommandCallBack: 保存闹钟失败! cmd_result = " + cmd_result);
                    postNotificationWithName(NOTIFICATION_SAVING_ALARMS_FAILED, null);
                }
                tempAlarmsBytes = null;
            }

            if (op == BHCommands.OperationID_UNBIND) {
                if (cmd_result == BHCommands.CMD_RESULT_SUCCESS) {
                    Logger.d("onCommandCallBack: 解除绑定成功");
                    postNotificationWithName(NOTIFICATION_REMOVING_DEVICE_SUCCESS, null);
                    // The local record of the bonded device is removed and the sync flag cleared,
                    // so the next device to connect gets a full read.
                    BHUartBinder.getInstance().getBondDeviceManager().removeRecordDevice(
                            applicationContext);
                    resetSyncFlag();
                } else {
                    Logger.d("onCommandCallBack: 解除绑定失败! cmd_result = " + cmd_result);
                    postNotificationWithName(NOTIFICATION_REMOVING_DEVICE_FAILED, null);
                }
            }
        }
    };


    /**
     * Registered in onMainActivityStart and unregistered in onMainActivityStop.
     */
    private BroadcastReceiver dateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action is ignored, as is any action other than
            // ACTION_ALARM_DATE_CHANGED.
            if (action != null) {
                if (action.equals(BHAlarmTaskManager.ACTION_ALARM_DATE_CHANGED)) {
                    Logger.d("onReceive: action_date_changed time = "
                            + DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance()));
                    onDateChanged();            //清空当天的睡眠、步数、心跳、训练数据,重新从数据库加载
                    // After the reload, BHAlarmTaskManager.start is called again, the same call
                    // that onMainActivityStart makes.
                    BHAlarmTaskManager.getInstance(applicationContext).start();
                }
            }
        }
    };
}
