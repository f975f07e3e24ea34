/*
 * Decodes one day's heart-rate summary: a 16-bit year, month, day, one skipped byte, the day's
 * highest, lowest and average rates, then 144 raw heart bytes. getStaticHearts turns those raw
 * bytes into unsigned ints for callers, and toString prints the summary fields.
 */
package com.zaltator.protocol.objects;

import com.zaltator.protocol.numbers.UInt16;
import com.zaltator.protocol.numbers.UInt8;
import com.zaltator.protocol.util.StringUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BHHeartInfo extends BaseSportInfo {

    private static final String TAG = "BHHeartInfo";

    // 0x00 00000001
    private static final byte FLAG_BIT0 =  0x01;
    // 0x01 00000010
    private static final byte FLAG_BIT1 =  0x02;
    // 0x02 00000100
    private static final byte FLAG_BIT2 =  0x04;
    // 0x03 00001000
    private static final byte FLAG_BIT3 =  0x08;
    // 0x04 00010000
    private static final byte FLAG_BIT4 =  0x10;
    // 0x05 00100000
    private static final byte FLAG_BIT5 =  0x20;
    // 0x06 01000000
    private static final byte FLAG_BIT6 =  0x40;
    // 0x07 10000000
    private static final byte FLAG_BIT7 =  (byte)0x80;   // (byte) -128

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


    public int year;                // 年
    public int month;               // 月
    public int day;                 // 日

    public int highestHeart;        // 今日最高心率
    public int lowestHeart;         // 今日最低心率
    public int averHeart;           // 今日平均心率

    /**
     * 144 = 24 × 6 samples, filled by one bulk read in parseWithBytes.
     */
    public byte[] allHeartData = new byte[24 * 6];

    @Override
    public void parseWithBytes(byte[] data) {

        ByteBuffer buffer = createByteBuffer(data);

        // On a short payload, fields read before the shortfall keep their new values and later
        // fields keep their old ones.
        try {
            year = UInt16.toUnsignediInt(buffer.getShort());
            month = buffer.get();
            day = buffer.get();

            // The byte between the date and the rates is read and discarded so that the following
            // offsets line up.
            buffer.get();

            highestHeart = UInt8.toUnsignedint(buffer.get());
            lowestHeart = UInt8.toUnsignedint(buffer.get());
            averHeart = UInt8.toUnsignedint(buffer.get());

            // The bulk read needs all 144 bytes; with fewer left it throws and allHeartData stays
            // as it was.
            buffer.get(allHeartData);

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            //TODO: 怎么处理? 这个发生之后, 数据无法解析了
        }
        buffer.clear();
    }


    public int[] getStaticHearts() {
        // Returns a new array on each call; each stored byte is widened to 0-255, so 0xC8 (-56 as
        // a byte) becomes 200.
        int[] unsignedHearts = new int[allHeartData.length];
        for (int i = 0; i < unsignedHearts.length; i++) {
            unsignedHearts[i] = UInt8.toUnsignedint(allHeartData[i]);
        }
        return unsignedHearts;
    }

    public String toString() {
        return StringUtils.format(
                "date = %d-%02d-%02d, " +
                        "highestHeart = %d, " +
                        "lowestHeart = %d, " +
                        "averHeart = %d",
                year, month, day,
                highestHeart, lowestHeart, averHeart
        );
    }


}
