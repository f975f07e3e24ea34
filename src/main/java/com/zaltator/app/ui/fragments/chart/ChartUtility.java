/*
 * Builds X-axis label lists for the last N days, weeks or months, counting back from the current
 * time. Each entry is inserted at the front, so the list ends with the current period, and entries
 * go ahead of anything the list already held. A null list is ignored.
 */
package com.zaltator.app.ui.fragments.chart;

import android.text.format.DateFormat;

import com.zaltator.protocol.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ChartUtility {
    public static String formatChartDayXVal(long time){
        // Pattern "M/d" gives month/day without zero padding.
        return DateFormat.format("M/d",time).toString();
    }
    public static String formatChartWeekXVal(int week_s_month,int week_s_day,int week_e_month,int week_e_day){
        return StringUtils.format("%d/%d~%d/%d",week_s_month,week_s_day,week_e_month,week_e_day);
    }

    /**
     * Walks back one day per step. For days=3 the list becomes [two days ago, yesterday, today].
     */
    public static void getRecentDaysArray(int days, ArrayList<String> array){
        if(array == null){
            return;
        }
        Calendar cal=Calendar.getInstance();
        for (int i=0;i<days;i++){
            array.add(0,ChartUtility.formatChartDayXVal(cal.getTimeInMillis()));
            cal.add(Calendar.DATE,-1);
        }
    }
    public static void getRecentWeeksArray(int weeks, ArrayList<String> array){
        if(array == null){
            return;
        }
        Calendar cal=Calendar.getInstance(Locale.getDefault());
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        // Each step labels the span from Monday to the current end day, then steps to the previous
        // Sunday. On a Wednesday, the first entry is this week's Monday~Wednesday and the next is
        // last week's full Monday~Sunday.
        for (int i=0;i<weeks;i++){
            int week_e_month=cal.get(Calendar.MONTH)+1;
            int week_e_day=cal.get(Calendar.DAY_OF_MONTH);
            // With Monday set as the first day of the week, this moves back to the Monday of the
            // same week; a Sunday counts as that week's last day.
            cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
            int week_s_month=cal.get(Calendar.MONTH)+1;
            int week_s_day=cal.get(Calendar.DAY_OF_MONTH);

            array.add(0,ChartUtility.formatChartWeekXVal(week_s_month,week_s_day,week_e_month,week_e_day));

            cal.add(Calendar.DATE,-1);
        }
    }
    public static void getRecentMonthsArray(int months, ArrayList<String> array){
        if(array == null){
            return;
        }
        Calendar cal=Calendar.getInstance();
        // "MMM" yields the short month name in the default locale.
        SimpleDateFormat sdf=new SimpleDateFormat("MMM", Locale.getDefault());
        for (int i=0;i<months;i++){
            array.add(0,sdf.format(cal.getTime()));
            cal.add(Calendar.MONTH,-1);
        }
    }


}
