/*
 * Broadcasts ACTION_ALARM_DATE_CHANGED at the next local midnight through a one-shot wall-clock
 * alarm held by a lazily created, process-wide singleton. getInstance creates the instance once,
 * fetches the alarm service and prepares the broadcast PendingIntent. start arms the alarm and
 * stop cancels it. Receivers listen for the broadcast with the filter from
 * getDateChangeIntentFilter.
 */
package com.zaltator.protocol.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

public class BHAlarmTaskManager {
    public static final String ACTION_ALARM_DATE_CHANGED = "com.zaltator.ACTION_NOTIFY_DATE_CHANGED";

    private static final int ACTION_DATE_CHANGED_CODE = 0x00000010;

    private AlarmManager alarmManager;

    private PendingIntent mDateChangedSender;

    private static final Object mInstanceSync = new Object();

    private static BHAlarmTaskManager ourInstance;

    public static IntentFilter getDateChangeIntentFilter() {
        return new IntentFilter(BHAlarmTaskManager.ACTION_ALARM_DATE_CHANGED);
    }

    /**
     * Creation runs under mInstanceSync so concurrent callers share one instance. Only the
     * application context is passed to init, so the singleton keeps no reference to the caller's
     * context.
     */
    public static BHAlarmTaskManager getInstance(Context context) {
        synchronized (mInstanceSync) {
            if (ourInstance == null) {
                ourInstance = new BHAlarmTaskManager();
                ourInstance.init(context.getApplicationContext());
            }
            return ourInstance;
        }
    }

    private BHAlarmTaskManager() {
    }

    private void init(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent dateChangedIntent = new Intent(ACTION_ALARM_DATE_CHANGED);
        // The same request code and intent are used for the alarm set in start and the cancel in
        // stop, which lets the cancel match it.
        mDateChangedSender = PendingIntent.getBroadcast(context, ACTION_DATE_CHANGED_CODE, dateChangedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void start() {
        scheduleDateChangedAlarm();
    }

    public void stop() {
        unscheduleDateChangedAlarm();
    }

    private void scheduleDateChangedAlarm() {
        // The clock fields are zeroed to today's midnight, and then one day is added. For example,
        // 22:30 on the 31st becomes 00:00 on the 1st of the next month, because Calendar.add
        // carries the overflow into the month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        // setExact fires only once, so start must be called again to arm the alarm for the
        // following midnight.
        alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), mDateChangedSender);
    }

    private void unscheduleDateChangedAlarm() {
        if (alarmManager != null) {
            alarmManager.cancel(mDateChangedSender);
        }
    }
}
