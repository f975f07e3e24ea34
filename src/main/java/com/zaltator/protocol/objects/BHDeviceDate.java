/*
 * Decodes and encodes the device clock as an eight-byte little-endian record: a 16-bit year, then
 * month, day, hour, minute, second and weekday bytes. parseWithBytes fills the fields from that
 * layout, getTimeMillis turns them into epoch milliseconds in the default time zone, and
 * getNowTimeBytes produces the same layout from the phone's current time.
 */
package com.zaltator.protocol.objects;

import com.zaltator.protocol.util.StringUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

public class BHDeviceDate extends BaseSportInfo {
    public short deviceYear;
    public byte deviceMonth;
    public byte deviceDay;
    public byte deviceHour;
    public byte deviceMinute;
    public byte deviceSecond;
    byte deviceWeek;

    private static final String TAG = "BHDeviceDate";



    @Override
    public void parseWithBytes(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // If data runs short, fields read before the shortfall take new values and the rest keep
        // their old ones.
        try {
            deviceYear = buffer.getShort();
            deviceMonth = buffer.get();

            deviceDay = buffer.get();
            deviceHour = buffer.get();

            deviceMinute = buffer.get();
            deviceSecond = buffer.get();
            deviceWeek = buffer.get();
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            //TODO: 怎么处理? 这个发生之后, 数据无法解析了
        }

        buffer.clear();

        description();
    }


   public long getTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months start at 0, so the 1-based device month is shifted down; month 1 becomes
        // Calendar.JANUARY.
        calendar.set(deviceYear, deviceMonth - 1, deviceDay,
                deviceHour, deviceMinute, deviceSecond);
        return calendar.getTimeInMillis();
    }

    public String toString() {
        return StringUtils.format(
                "%d-%02d-%02d %02d:%02d:%02d week:%d", deviceYear,
                deviceMonth, deviceDay, deviceHour, deviceMinute, deviceSecond,
                deviceWeek);
    }

    public static byte[] getNowTimeBytes() {
        Calendar cal = Calendar.getInstance();
        short year = (short)cal.get(Calendar.YEAR);
        // Converts Calendar's 0-based month to the 1-based wire value.
        byte month = (byte)(cal.get(Calendar.MONTH)+1);
        byte day = (byte)cal.get(Calendar.DAY_OF_MONTH);

        byte hour = (byte)cal.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte)cal.get(Calendar.MINUTE);
        byte second = (byte)cal.get(Calendar.SECOND);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the weekday byte is 0 for Sunday
        // through 6 for Saturday.
        byte week = (byte)(cal.get(Calendar.DAY_OF_WEEK)-1);
        byte[] bytes;
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order puts the low year byte first: a year of 2000 (0x07D0) goes out as
        // 0xD0, 0x07.
        buffer.putShort(year);
        buffer.put(month);
        buffer.put(day);
        buffer.put(hour);
        buffer.put(minute);
        buffer.put(second);
        buffer.put(week);

        bytes = buffer.array();
        buffer.clear();
        return bytes;
    }
}
