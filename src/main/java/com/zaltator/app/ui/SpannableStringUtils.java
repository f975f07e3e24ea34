/*
 * Builds time-range text for display. In 12-hour mode each "h:mm" part gets one text appearance
 * and each AM/PM suffix another. Both public builders find the '~' and the first and last ':' and
 * place four spans from those positions. The layout therefore assumes exactly two minutes digits
 * after each colon.
 */
package com.zaltator.app.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

public class SpannableStringUtils {

    /**
     * 生成闹钟时间的显示
     * 该时间格式为hh:mm~hh:mm 用于显示提醒距离距离时间
     *
     * @param context
     * @param startHour
     * @param endHour
     * @return
     */
    public static CharSequence generateNotifyDurationText(Context context, int startHour, int endHour) {
        CharSequence charSequence;
        // In 24-hour mode the text comes straight from formatStartEndHour with no spans; only the
        // 12-hour branch is styled.
        if (BHTimeSystem.getInstance().is24HourSystem()) {
            charSequence = BHTimeSystem.getInstance().formatStartEndHour(startHour, endHour);
        } else {
            // Minutes are always 0 here, so each side reads like "9:00AM".
            String strStartHour = BHTimeSystem.getInstance().transformTimeOfDay("h:mmaa", startHour, 0);
            String strEndHour = BHTimeSystem.getInstance().transformTimeOfDay("h:mmaa", endHour, 0);
            String str = StringUtils.format("%s~%s", strStartHour, strEndHour);

            // Worked example "9:00AM~5:00PM": '~' at 6, first ':' at 1, last ':' at 8, length 13.
            // This gives style0 on "9:00", style1 on "AM", style0 on "~5:00" and style1 on "PM".
            int first_marker = str.indexOf("~");
            int second_marker = str.indexOf(":");
            int third_marker = str.lastIndexOf(":");
            int length = str.length();

            SpannableString spannableString = new SpannableString(str);

            TextAppearanceSpan appearance_hour = SpannableStringUtils.getNotifyDurationTimeStyle0(context);
            spannableString.setSpan(appearance_hour, 0, second_marker + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(SpannableStringUtils.getNotifyDurationTimeStyle1(context), second_marker + 3, first_marker, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A fresh span object is needed for the second range, because setSpan on an object
            // already attached moves it instead of adding a copy.
            appearance_hour = SpannableStringUtils.getNotifyDurationTimeStyle0(context);
            spannableString.setSpan(appearance_hour, first_marker, third_marker + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(SpannableStringUtils.getNotifyDurationTimeStyle1(context), third_marker + 3, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            charSequence = spannableString;
        }
        return charSequence;
    }

    /**
     * 根据格式为hh:mm~hh:mm的字符串生成SpannableString
     *
     * @param context  上下文
     * @param duration 字符串 带有~的时间格式
     * @return 生成SpannableString
     */
    public static CharSequence generateDurationSpannableString(Context context, String duration) {
        SpannableString spannableString;

        // The caller's string must contain '~' and two ':' each followed by two digits. Without a
        // '~', first_marker is -1 and the span ranges become invalid for setSpan.
        int first_marker = duration.indexOf("~");
        int second_marker = duration.indexOf(":");
        int third_marker = duration.lastIndexOf(":");
        int length = duration.length();

        spannableString = new SpannableString(duration);
        TextAppearanceSpan appearance_hour = SpannableStringUtils.getNotifyDurationTimeStyle0(context);
        spannableString.setSpan(appearance_hour, 0, second_marker + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(SpannableStringUtils.getNotifyDurationTimeStyle1(context), second_marker + 3, first_marker, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A new instance again, so the first start-time span is not moved onto the end time.
        appearance_hour = SpannableStringUtils.getNotifyDurationTimeStyle0(context);
        spannableString.setSpan(appearance_hour, first_marker, third_marker + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(SpannableStringUtils.getNotifyDurationTimeStyle1(context), third_marker + 3, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static TextAppearanceSpan getNotifyDurationTimeStyle0(Context context) {
        // Style for the clock digits and the '~'.
        return new TextAppearanceSpan(context, R.style.settingsfragment_notifyduration_timeStyle0);
    }

    public static TextAppearanceSpan getNotifyDurationTimeStyle1(Context context) {
        // Style for the AM/PM suffix after each time.
        return new TextAppearanceSpan(context, R.style.settingsfragment_notifyduration_timeStyle1);
    }
}
