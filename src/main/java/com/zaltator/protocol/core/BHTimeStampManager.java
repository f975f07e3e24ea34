/*
 * Decides when two kinds of sport sync are due and remembers when each last ran. It keeps both
 * timestamps in fields and mirrors them to a private SharedPreferences file so they persist across
 * restarts. Today's data is due again 10 minutes after the last update; old data is due once per
 * calendar day.
 */
package com.zaltator.protocol.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class BHTimeStampManager {

    private final static String TAG = "BHTimeStampManager";
    /**
     * 10 * 60 * 1000 = 600000 ms.
     */
    private static final long INTERVAL_READTODAYDETAIL = 10 * 60 * 1000;//获取当天详细数据的最短时间间隔

    public long lastReadTodaySportTime = 0;
    public long lastReadOldSportTime = 0;

    private static String EXTRA_LASTSYNCTIME = "EXTRA_LASTSYNCTIME";
    private static String EXTRA_LASTSYNCOLDTIME = "EXTRA_LASTSYNCOLDTIME";

    private Context mContext;

    public BHTimeStampManager(Context context) {
        mContext = context;
        // Uses the same file name as getPreference, so the values loaded here are the ones the
        // update methods write.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("BHTimeStampManager", Context.MODE_PRIVATE);
        lastReadTodaySportTime = sharedPreferences.getLong(EXTRA_LASTSYNCTIME, 0);
        lastReadOldSportTime = sharedPreferences.getLong(EXTRA_LASTSYNCOLDTIME, 0);
    }

    private SharedPreferences getPreference() {
        return mContext.getSharedPreferences("BHTimeStampManager", Context.MODE_PRIVATE);
    }

    public boolean isNeedReadTodaySport() {
        // Example: after an update at time T, the difference at T plus 5 minutes is 300000, below
        // 600000, so the result is false; at T plus 10 minutes it is true. A stored 0 always gives
        // true.
        return System.currentTimeMillis() - lastReadTodaySportTime >= INTERVAL_READTODAYDETAIL;
    }

    public boolean isNeedReadOldSport() {
        return compareDateStamp(lastReadOldSportTime) ? true : false;
    }


    public void updateSyncTodayTime() {
        lastReadTodaySportTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putLong(EXTRA_LASTSYNCTIME, lastReadTodaySportTime);
        editor.apply();
    }

    /**
     * Storing 0 makes the next isNeedReadTodaySport return true.
     */
    public void resetSyncTodayTime() {
        lastReadTodaySportTime = 0;
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putLong(EXTRA_LASTSYNCTIME, lastReadTodaySportTime);
        editor.apply();
    }

    public void updateSyncOldTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Stores today's midnight rather than the current time, so the old sync counts as done for
        // the whole calendar day.
        lastReadOldSportTime = calendar.getTimeInMillis();
        SharedPreferences.Editor editor = getPreference().edit();
        editor.putLong(EXTRA_LASTSYNCOLDTIME, lastReadOldSportTime);
        editor.apply();
    }

    /**
     * 跟当前日期的时间戳比较
     *
     * @param timeStamp 时间戳
     * @return 与当天零点的时间戳比较，后者大则返回true，小于或等于返回false
     */
    private boolean compareDateStamp(long timeStamp) {
        // Builds today's local midnight. A stamp saved by updateSyncOldTime on the same day equals
        // it and gives false, while a stamp from any earlier day gives true.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long currentTimeStamp = calendar.getTimeInMillis();
        return compareDateStamp(timeStamp, currentTimeStamp);
    }

    private boolean compareDateStamp(long timeStamp, long currentTimeStamp) {
        // The comparison is strict, so equal stamps mean the sync is not due.
        return currentTimeStamp > timeStamp;
    }


}
