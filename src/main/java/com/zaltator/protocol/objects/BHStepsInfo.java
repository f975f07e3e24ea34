/*
 * Holds one day's per-minute step counts: a 16-bit year, month, day, then 1440 bytes, one unsigned
 * step count per minute of the day. getHourStepsArray sums these into 24 hourly totals.
 * analyzeStepsRecords groups consecutive active minutes into BHStepsRecordItem runs and drops runs
 * that BHStepsRecordItem.create rejects.
 */
package com.zaltator.protocol.objects;

import com.zaltator.protocol.numbers.UInt8;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 一天的运动步数和详情
 */
public class BHStepsInfo extends BaseSportInfo {

    private static final byte FLAG_BIT0 =  0x01;            // 0x00 00000001
    private static final byte FLAG_BIT1 =  0x02;            // 0x01 00000010
    private static final byte FLAG_BIT2 =  0x04;            // 0x02 00000100
    private static final byte FLAG_BIT3 =  0x08;            // 0x03 00001000
    private static final byte FLAG_BIT4 =  0x10;            // 0x04 00010000
    private static final byte FLAG_BIT5 =  0x20;            // 0x05 00100000
    private static final byte FLAG_BIT6 =  0x40;            // 0x06 01000000
    private static final byte FLAG_BIT7 =  (byte)0x80;      // 0x07 10000000   // (byte) -128

    private byte[] flagBits = new byte[]{
            FLAG_BIT0,
            FLAG_BIT1,
            FLAG_BIT2,
            FLAG_BIT3,
            FLAG_BIT4,
            FLAG_BIT5,
            FLAG_BIT6,
            FLAG_BIT7,
    };

    public short year;
    public byte month;
    public byte day;

    /**
     * 1440 = 24 × 60; index i is minute i of the day, which both analysis methods rely on.
     */
    private byte[] walkData =  new byte[1440];

    @Override
    public void parseWithBytes(byte[] data) {
        ByteBuffer buffer = createByteBuffer(data);

        try {
            year = buffer.getShort();
            month = buffer.get();
            day = buffer.get();

            // Needs all 1440 bytes; with fewer left the bulk read throws and walkData keeps its
            // previous contents.
            buffer.get(walkData);

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            //TODO: 怎么处理? 这个发生之后, 数据无法解析了
        }

        buffer.clear();
    }

    public int[] getHourStepsArray() {

        int[] hourSteps = new int[24];
        for (int i = 0; i < 24; i++) {
            int sumSteps = 0;
            int hourStartMinute = i * 60;
            for (int j = 0; j < 60; j++) {
                // Hour i covers minutes i*60 to i*60+59; each byte is unsigned, so one minute adds
                // at most 255.
                sumSteps += UInt8.toUnsignedint(walkData[hourStartMinute + j]);
            }
            hourSteps[i] = sumSteps;
        }
        return hourSteps;
    }

    public ArrayList<BHStepsRecordItem> analyzeStepsRecords() {
        ArrayList<BHStepsRecordItem> recordItemArrayList = new ArrayList<>();

        byte[] data = this.walkData;
        int len = data.length;
        for (int i = 0; i < len;) {
            byte b = data[i];
            int stepsPerMinute = UInt8.toUnsignedint(b);
            // Unsigned values are never negative, so this only skips minutes with zero steps.
            if (stepsPerMinute <= 0) {
                i++;
            } else {
                // 连续有步数的分钟合并为一条记录
                int index = i;
                int totalSteps = 0;
                int totalMinutes = 0;
                while (index < len) {
                    b = data[index];
                    if (UInt8.toUnsignedint(b) <= 0) {
                        break;
                    }
                    totalMinutes++;
                    totalSteps += UInt8.toUnsignedint(b);
                    index++;
                }

                // i is the run's first minute. For example, minutes 480-489 at 100 steps each give
                // start 480, 10 minutes and 1000 steps, a jogging record from 8:00 to 8:10. A run
                // averaging under 60 steps a minute returns null and is skipped.
                BHStepsRecordItem item = BHStepsRecordItem.create(i, totalMinutes, totalSteps);
                if (item != null) {
                    recordItemArrayList.add(item);
                }
                // Jumps past the run; index now points at a zero minute or the end, so no minute
                // is counted twice.
                i = index;
            }
        }

        return recordItemArrayList;

    }


}
