/*
 * Decodes one 16-byte exercise slot from a buffer that the caller has positioned, and later reads
 * the per-minute heart bytes that follow all the slots. parseWithBuffer reads the duration, start
 * and end times, steps, distance, calories, step rates and heart rates, then classifies the item
 * by its average steps per minute. parseExerciseHearts needs exerciseMinutes from that first call
 * to know how many bytes to take.
 */
package com.zaltator.protocol.objects;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.protocol.numbers.UInt16;
import com.zaltator.protocol.numbers.UInt8;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

public class BHExerciseItem {

    @IntDef({BHExerciseTypeWalking, BHExerciseTypeJogging, BHExerciseTypeRunning})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BHExerciseType{}

    public static final int BHExerciseTypeWalking = 0;  //散步
    public static final int BHExerciseTypeJogging = 1;  //慢跑
    public static final int BHExerciseTypeRunning = 2;  //跑

    public int exerciseMinutes;                 //运动时长
    public int exerciseSteps;                   //运动步数
    public int exerciseDistance;                //运动里程
    public int  exerciseCalories;               //运动消耗的能量

    public byte exerciseStartHour;              //运动开始的小时数
    public byte exerciseStartMinute;            //运动开始的分钟数
    public byte exerciseEndHour;                //运动结束的小时数
    public byte exerciseEndMinute;              //运动结束的分钟数

    public int averHeart;                       //平均心率
    public int maxHeart;                        //最大心率
    public int averSPM;                         //平均步数 Step Par Minute
    public int maxSPM;                          //最大步数
    public @Nullable int[] exerciseHearts;              //心率数据
    @BHExerciseType
    public int exerciseType;                    //运动类型 走路或者跑步等

    /**
     * Reads use the buffer's own byte order, so the caller must set it; a slot is 2 + 4 + 6 + 4 =
     * 16 bytes.
     */
    public void parseWithBuffer(ByteBuffer buffer) {
        try {

            exerciseMinutes = UInt16.toUnsignediInt(buffer.getShort());
            exerciseStartHour = buffer.get();
            exerciseStartMinute = buffer.get();
            exerciseEndHour = buffer.get();
            exerciseEndMinute = buffer.get();
            exerciseSteps = UInt16.toUnsignediInt(buffer.getShort());
            exerciseDistance = UInt16.toUnsignediInt(buffer.getShort());
            exerciseCalories = UInt16.toUnsignediInt(buffer.getShort());

            maxSPM = UInt8.toUnsignedint(buffer.get());
            averSPM = UInt8.toUnsignedint(buffer.get());

            maxHeart = UInt8.toUnsignedint(buffer.get());
            averHeart = UInt8.toUnsignedint(buffer.get());

            // The average step rate picks the type: below 90 is walking, 90 to 129 is jogging, and
            // 130 and up is running, so averSPM 120 gives Jogging. Unlike BHStepsRecordItem, there
            // is no lower cutoff.
            if (averSPM < 90) {
                exerciseType = BHExerciseTypeWalking;
            } else if (averSPM >= 90 && averSPM < 130) {
                exerciseType = BHExerciseTypeJogging;
            } else {
                exerciseType = BHExerciseTypeRunning;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseExerciseHearts(ByteBuffer buffer) {
        // One heart byte per exercise minute; with exerciseMinutes 0 the array is empty and
        // nothing is consumed.
        byte[] bytes = new byte[exerciseMinutes];
        try {
            // A bulk get with too few bytes left throws without moving the buffer, leaving
            // exerciseHearts unchanged.
            buffer.get(bytes);
            exerciseHearts = new int[bytes.length];

            for (int i = 0; i < bytes.length; i++) {
                exerciseHearts[i] = UInt8.toUnsignedint(bytes[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDurationString() {
        return BHTimeSystem.getInstance().formatDurationTime(exerciseStartHour,
                exerciseStartMinute,
                exerciseEndHour, exerciseEndMinute);
    }
}
