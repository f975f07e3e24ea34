package com.zaltator.protocol.core;

import com.zaltator.app.utils.MDateUtils;
import com.zaltator.protocol.util.StringUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The hour system (12 or 24 hours) that the user set, and the time texts that follow it.
 */
public class BHTimeSystem {
    private static final BHTimeSystem instance = new BHTimeSystem();

    private volatile boolean is12HourSystem;

    public static BHTimeSystem getInstance() {
        return instance;
    }

    public void setIs12HourSystem(boolean is12HourSystem) {
        this.is12HourSystem = is12HourSystem;
    }

    public boolean is12HourSystem() {
        return is12HourSystem;
    }

    public boolean is24HourSystem() {
        return !is12HourSystem;
    }

    /** "07:00~23:00" */
    public CharSequence formatStartEndHour(int startHour, int endHour) {
        return StringUtils.format("%02d:00~%02d:00", startHour, endHour);
    }

    /** The time of day in a SimpleDateFormat pattern: "h:mmaa" gives "9:00AM". */
    public String transformTimeOfDay(String pattern, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    /** "07:00~08:30", or "07:00 AM~08:30 AM" in the 12-hour system. */
    public String formatDurationTime(int startHour, int startMinute, int endHour, int endMinute) {
        return format24HourTimeStr(startHour, startMinute) + "~" + format24HourTimeStr(endHour, endMinute);
    }

    /** A time of day given in 24 hours: "23:05", or "11:05 PM" in the 12-hour system. */
    public String format24HourTimeStr(int hourOfDay, int minute) {
        return MDateUtils.getTime(hourOfDay, minute, is12HourSystem);
    }

    /** 0 and 12 give 12, 13 gives 1. */
    public static int transformHourOfDayToHour(int hourOfDay) {
        int hour = hourOfDay % 12;
        return hour == 0 ? 12 : hour;
    }

    /** 12 AM gives 0, 12 PM gives 12, 1 PM gives 13. */
    public static int transformHourToHourOfDay(int hour, boolean isPM) {
        return hour % 12 + (isPM ? 12 : 0);
    }

    /** [0] AM, [1] PM */
    public static String[] getAmPmStrings() {
        return new DateFormatSymbols(Locale.US).getAmPmStrings();
    }
}
