/*
 * Describes one continuous stepping run within a day and builds it from minute-of-day values.
 * create derives the average rate, rejects slow runs, chooses a walking, jogging or running type,
 * and splits the start and end into hour and minute.
 */
package com.zaltator.protocol.objects;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import com.zaltator.protocol.core.BHTimeSystem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BHStepsRecordItem {

    @IntDef({BHStepsTypeWalking, BHStepsTypeJogging, BHStepsTypeRunning})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BHStepsType{}

    public static final int BHStepsTypeWalking = 0;  //散步
    public static final int BHStepsTypeJogging = 1;  //慢跑
    public static final int BHStepsTypeRunning = 2;  //跑

    public int startHourOfDay;

    public int startMinute;

    public int endHourOfDay;

    public int endMinute;

    public int durationMinutes;
    public int stepsCount;
    public @BHStepsType int stepsType;
    public String getDurationString() {
        return BHTimeSystem.getInstance().formatDurationTime(startHourOfDay,
                startMinute, endHourOfDay, endMinute);
    }


    @Nullable
    public static BHStepsRecordItem create(int startMinuteOfDay, int totalMinutes, int totalSteps) {
        // Integer division; totalMinutes must be positive, which analyzeStepsRecords guarantees.
        // For example, 1000 steps over 10 minutes gives 100.
        int stepsPerMinute = totalSteps / totalMinutes;
        @BHStepsType int stepsType;
        // Under 60 steps a minute is not recorded; 60-89 is walking, 90-129 is jogging, and 130
        // and up is running.
        if (stepsPerMinute < 60) {
            return null;
        }else if (stepsPerMinute >= 60 && stepsPerMinute < 90) {
            stepsType = BHStepsTypeWalking;
        } else if (stepsPerMinute >= 90 && stepsPerMinute < 130) {
            stepsType = BHStepsTypeJogging;
        } else {
            stepsType = BHStepsTypeRunning;
        }
        // The end is the start plus the duration, so a run from minute 480 lasting 10 minutes ends
        // at 490, which is 8:10; a run reaching the last minute of the day ends at hour 24, minute
        // 0.
        int endMinuteOfDay = startMinuteOfDay + totalMinutes;
        BHStepsRecordItem item = new BHStepsRecordItem();
        item.durationMinutes = totalMinutes;
        item.startHourOfDay = startMinuteOfDay / 60;
        item.startMinute = startMinuteOfDay % 60;
        item.endHourOfDay = endMinuteOfDay / 60;
        item.endMinute = endMinuteOfDay % 60;
        item.stepsCount = totalSteps;
        item.stepsType = stepsType;
        return item;
    }
}
