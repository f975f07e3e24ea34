/*
 * Provides date and time helpers built on java.util.Calendar with the device's default time zone
 * and locale. Months passed in and returned are 1–12 and are converted to and from Calendar's
 * zero-based months at each boundary. getDateStr produces the text that getDate parses, and
 * isToday compares that result with getTodayDate's local midnight. getNowTimeBytes packs the
 * current clock into the eight-byte layout built by getDateBytes.
 */
package com.zaltator.app.utils;

import android.annotation.SuppressLint;

import com.zaltator.protocol.core.BHTimeSystem;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间帮助类
 */

public class MDateUtils {
    /**
     * Fields are not zero-padded, so month 3 and day 5 end in "-3-5". getDate still parses this,
     * because SimpleDateFormat reads numeric fields of any width when separators split them.
     */
    public static String getDateStr(int year, int month, int day) {
        StringBuffer sb = new StringBuffer();
        sb.append(year).append("-").append(month).append("-").append(day);
        return sb.toString();
    }

    /**
     * 星期名称（从星期日开始）
     */
    public static String[] getWeekDays() {
        // Calendar weekday constants start at SUNDAY = 1, so index 0 is not a day. Copying from
        // index 1 leaves seven names beginning with Sunday.
        String[] array = DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays();
        String[] data = new String[array.length - 1];
        System.arraycopy(array, 1, data, 0, data.length);
        return data;
    }

    /**
     * Same index shift as getWeekDays, applied to abbreviated names.
     */
    public static String[] getShortWeekDays() {
        String[] array = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
        String[] data = new String[array.length - 1];
        System.arraycopy(array, 1, data, 0, data.length);
        return data;
    }

    /**
     * 根据日期获取日期字符串形式
     */
    public static String gateDateStr(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; the result is an unpadded local date string.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return getDateStr(year, month, day);
    }

    /**
     * 通过时间戳获取时间
     */
    public static String getDataHourAndMinute(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Uses the 24-hour clock with zero padding, so 9:05 in the evening gives "21:05".
        return String.format(Locale.getDefault(), "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public static long getNowtime() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    /**
     * 获取今天日期的timeinMillis
     */
    public static long getTodayDate() {
        // Clears the time fields of the current instant, giving local midnight at the start of
        // today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取当前年月日
     */
    public static int[] getTodayDateInts() {
        int[] data = new int[3];
        Calendar calendar = Calendar.getInstance();
        data[0] = calendar.get(Calendar.YEAR);

        data[1] = calendar.get(Calendar.MONTH) + 1;     //西方日历从0开始

        data[2] = calendar.get(Calendar.DAY_OF_MONTH);
        return data;
    }

    public static boolean isToday(int year, int month, int day) {
        // Also true for any later day, since the selected midnight only has to be >= today's
        // midnight. A parse failure makes select -1, which returns false.
        long currently = MDateUtils.getTodayDate();
        // 选中时间。
        long select = MDateUtils.getDate(year, month, day);
        return select >= currently;
    }

    /**
     * 根据年月日获取指定日期的timeMillis
     */
    @SuppressLint("SimpleDateFormat")
    public static long getDate(int year, int month, int day) {
        // Parses in the default time zone, so the result is local midnight of that day. The parser
        // is lenient by default, so an out-of-range month or day rolls forward instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date strToDate = null;
        try {
            strToDate = sdf.parse(getDateStr(year, month, day));
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
        return strToDate.getTime();
    }

    /**
     * 返回偏移day天数year年month月后day天的时间
     */
    public static int[] afterDateInts(int year, int month, int day, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Adding days rolls over month and year ends: day 31 of month 1 plus 1 gives month 2, day
        // 1. A negative amount moves backwards.
        calendar.add(Calendar.DAY_OF_MONTH, amount);
        return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),};
    }

    public static byte[] getDateBytes(int year, int month, int day, int hour, int minuter, int second, int week) {
        // Layout: the year's low byte, then its high byte, then one byte each for month, day,
        // hour, minute, second and weekday. Year 2000 (0x07D0) gives 0xD0 then 0x07. Other fields
        // keep only their low eight bits.
        byte[] buf = new byte[8];
        buf[0] = new Integer(year & 0xFF).byteValue();
        buf[1] = new Integer((year >> 8) & 0xFF).byteValue();
        buf[2] = new Integer(month & 0xFF).byteValue();
        buf[3] = new Integer(day & 0xFF).byteValue();
        buf[4] = new Integer(hour & 0xFF).byteValue();
        buf[5] = new Integer(minuter & 0xFF).byteValue();
        buf[6] = new Integer(second & 0xFF).byteValue();
        buf[7] = new Integer(week & 0xFF).byteValue();
        return buf;
    }

    public static byte[] getNowTimeBytes() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Sunday is sent as 0 and Saturday as 6.
        int week = cal.get(Calendar.DAY_OF_WEEK) - 1;

        return getDateBytes(year, month, day, hour, minute, second, week);
    }

    /**
     * 获取最小时间
     */
    @SuppressLint("SimpleDateFormat")
    public static long getMinDate() {
        // Parses a fixed literal in the default time zone, so the millisecond value depends on the
        // device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date strToDate = null;
        try {
            strToDate = sdf.parse("2016-10-10");
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
        return strToDate.getTime();
    }

    @SuppressLint("DefaultLocale")
    public static String getTime(int hour, int minute, boolean hour12) {
        // In 12-hour mode, 13:05 becomes "01:05 PM", 12:30 stays "12:30 PM", 00:10 becomes
        // "12:10 AM" and 09:15 becomes "09:15 AM".
        if (hour12) {
            String pattern = "%02d:%02d";
            if (hour >= 12) {
                pattern += " PM";
            } else {
                pattern += " AM";
            }
            return String.format(pattern, BHTimeSystem.transformHourOfDayToHour(hour), minute);
        }

        return String.format("%02d:%02d", hour, minute);
    }

    public static int[] calcTimeDiff(int sleepHour, int sleepMinute, int wakeHour, int wakeMinute) {
        // Wraps across midnight. For sleep 23:50 and wake 06:10, hour is -17 and minute -40. The
        // borrow gives -18 and 20, and adding 24 yields 6 h 20 min. Equal times give 0 h 0 min.
        int hour = wakeHour - sleepHour;
        int minute = wakeMinute - sleepMinute;
        if (minute < 0) {
            hour -= 1;
            minute += 60;
        }

        if (hour < 0) {
            hour += 24;
        }

        return new int[]{hour, minute};
    }

    /**
     * 1-12 的月份转换为 Calendar 的 0-11 月份，其它值返回 0
     */
    public static int getMonth(int month) {
        // Month 1 needs no case because its Calendar value is already 0, the default.
        int result = 0;
        switch (month) {
            case 2:
                result = 1;
                break;
            case 3:
                result = 2;
                break;
            case 4:
                result = 3;
                break;
            case 5:
                result = 4;
                break;
            case 6:
                result = 5;
                break;
            case 7:
                result = 6;
                break;
            case 8:
                result = 7;
                break;
            case 9:
                result = 8;
                break;
            case 10:
                result = 9;
                break;
            case 11:
                result = 10;
                break;
            case 12:
                result = 11;
                break;
            default:
                break;
        }
        return result;
    }
}
