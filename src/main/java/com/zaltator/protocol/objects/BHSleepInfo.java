/*
 * Decodes one night's sleep record: a 16-bit year, month, day, four 16-bit minute totals, the
 * start and end hour and minute, then 240 bytes that pack a sleep stage for each minute. After
 * parsing, dealTheSleepData unpacks those bytes through checkSleepStatusForMinute into
 * sleepStatusArray, one SLEEP_* value per minute for 960 minutes. The time getters format the
 * start and end through BHTimeSystem.
 */
package com.zaltator.protocol.objects;

import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.protocol.numbers.UInt16;
import com.zaltator.protocol.numbers.UInt8;
import com.zaltator.protocol.util.StringUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BHSleepInfo extends BaseSportInfo {

    /**
     * Two-bit stage codes as stored in sleepData; checkSleepStatusForMinute maps each code to one
     * of these.
     */
    public static final byte SLEEP_NONE = 0x00 ;                // 未检测到睡眠
    public static final byte SLEEP_DEEP = 0x01 ;                // 深睡眠
    public static final byte SLEEP_LIGHT= 0x02 ;                // 浅睡眠
    public static final byte SLEEP_WAKE = 0x03 ;                // 算作清醒

    public short year;
    public byte month;
    public byte day;

    public int totalSleepMinutes = 0;    //整个睡眠的时长
    public int deepSleepMinutes = 0;     //深度睡眠的总时长
    public int lightSleepMinutes = 0;    //浅度睡眠的总时长
    public int wakeMinutes = 0;          //清醒的总时长

    public int startHour = 0;            //开始时间的小时
    public int startMinute = 0;          //开始时间的分钟
    public int endHour = 0;              //结束时间的小时
    public int endMinute = 0;            //结束时间的分钟

    /**
     * 240 / 2 * 2 = 240 bytes; at four minutes per byte, that covers 960 minutes.
     */
    private byte[] sleepData =  new byte[240 / 2 * 2 ];
    public ArrayList<Integer> sleepStatusArray =  new ArrayList<>();

    @Override
    public void parseWithBytes(byte[] data) {

        ByteBuffer buffer = createByteBuffer(data);

        try {
            year = buffer.getShort();
            month = buffer.get();
            day = buffer.get();

            totalSleepMinutes = UInt16.toUnsignediInt(buffer.getShort());
            deepSleepMinutes = UInt16.toUnsignediInt(buffer.getShort());
            lightSleepMinutes = UInt16.toUnsignediInt(buffer.getShort());
            wakeMinutes = UInt16.toUnsignediInt(buffer.getShort());

            startHour = UInt8.toUnsignedint(buffer.get());
            startMinute = UInt8.toUnsignedint(buffer.get());
            endHour = UInt8.toUnsignedint(buffer.get());
            endMinute = UInt8.toUnsignedint(buffer.get());

            // The bulk read needs all 240 bytes; if fewer remain it throws, and sleepData keeps
            // its old content, which is still unpacked below.
            buffer.get(sleepData);

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        buffer.clear();

        dealTheSleepData();
    }

    public byte checkSleepStatusForMinute(int minute){

        // 每个字节存4分钟的状态, 每分钟2位
        int indexSleep = minute / 4;

        // Minutes past the stored range, 960 and up, report no sleep instead of indexing out of
        // bounds.
        if (indexSleep > sleepData.length - 1) {
            return SLEEP_NONE;
        }

        // Minute m sits in the two bits starting at (m % 4) * 2 of byte m / 4, lowest pair first.
        // For example, byte 0xE4 (11 10 01 00) gives minute 0 NONE, 1 DEEP, 2 LIGHT and 3 WAKE.
        // Sign extension from the shift does not matter because only the two low bits are kept.
        byte result = (byte) ((byte) (sleepData[indexSleep] >> (minute % 4 * 2)) & 0x03);
        switch (result){
            case 0x00 : {
                return SLEEP_NONE;
            }
            case 0x01 : {
                return SLEEP_DEEP;
            }
            case 0x02 : {
                return SLEEP_LIGHT;
            }
            case 0x03 : {
                return SLEEP_WAKE;
            }
        }
        // Unreachable after the 0x03 mask; the switch has no default, so a return is still
        // required.
        return SLEEP_NONE;
    }

    public void dealTheSleepData(){
        // 4 minutes per byte × 240 bytes = 960 entries, each an Integer from 0 to 3.
        int totalMinutes = 4 * sleepData.length;

        sleepStatusArray.clear();       // 每次解析的时候  重新组织睡眠数组

        for (int i = 0; i < totalMinutes; i++) {
            byte status = checkSleepStatusForMinute(i);     //判断每一分钟的状态
            sleepStatusArray.add((int)status);
        }
    }


    public String getStartTimeString(){
        return BHTimeSystem.getInstance().format24HourTimeStr(startHour, startMinute);
    }

    public String getEndTimeString() {
        return BHTimeSystem.getInstance().format24HourTimeStr(endHour, endMinute);
    }

    public String toString()
    {
        return StringUtils.format("date = %d-%02d-%02d, " +
                        "totalSleepMinutes = %d, " +
                        "deepSleepMinutes = %d, " +
                        "lightSleepMinutes = %d, " +
                        "wakeMinutes = %d, " +
                        "startHour = %d, " +
                        "startMinute = %d, " +
                        "endHour = %d, " +
                        "endMinute = %d",
                        year, month, day,
                        totalSleepMinutes, deepSleepMinutes, lightSleepMinutes, wakeMinutes,
                        startHour, startMinute, endHour, endMinute);
    }

}
