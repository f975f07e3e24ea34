/*
 * Converts a time-range picker cell between two layouts. The 24-hour layout holds two hour-of-day
 * strings. The 12-hour layout holds four strings: start marker, start hour, end marker and end
 * hour. Each branch reads the current selection, converts the hours through BHTimeSystem and swaps
 * in the matching options from PickerOptionsUtils. It then installs a new description closure.
 * Each branch indexes the other branch's layout, so the flag must be the opposite of the layout
 * the cell currently holds.
 */
package com.zaltator.app.model;

import android.content.Context;

import com.zaltator.app.ui.SpannableStringUtils;
import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.PickerCellData;
import com.zaltator.protocol.core.BHTimeSystem;
import com.zaltator.protocol.core.PickerOptionsUtils;
import com.zaltator.protocol.util.StringUtils;

public class HourSystemUtils {
    
    /**
     * Mutates pickerCellData in place. The options array, the selection array and the description
     * closure are all replaced, so any old array reference held elsewhere no longer reflects the
     * cell.
     */
    public static void changeHourSystemForPickerCellModel(final Context context, final PickerCellData pickerCellData, boolean isTwelveHour) {
        if (isTwelveHour) {                                     //if 12 hour system
            int startHourOfDay = Integer.valueOf(pickerCellData.selectedValueArray[0]);
            int endHourOFDay = Integer.valueOf(pickerCellData.selectedValueArray[1]);
            
            int startHourTwelve = BHTimeSystem.transformHourOfDayToHour(startHourOfDay);
            // Noon and later count as PM. Hour of day 13 gives false here, so index 1 of the
            // marker column is chosen below, while 0 through 11 pick index 0.
            boolean isStartAM = startHourOfDay < 12;
            int endHourTwelve = BHTimeSystem.transformHourOfDayToHour(endHourOFDay);
            boolean isEndAM = endHourOFDay < 12;
            
            pickerCellData.mOptionsArray = PickerOptionsUtils.createNotifyDurationOptionsArray(true);
            pickerCellData.selectedValueArray = new String[4];
            // Markers are taken from the new option columns 0 and 2 so they equal the picker's own
            // entries, which the reverse branch relies on when it compares them with equals.
            pickerCellData.selectedValueArray[0] = isStartAM ? pickerCellData.mOptionsArray[0][0] : pickerCellData.mOptionsArray[0][1];
            pickerCellData.selectedValueArray[1] = Integer.toString(startHourTwelve);
            pickerCellData.selectedValueArray[2] = isEndAM ? pickerCellData.mOptionsArray[2][0] : pickerCellData.mOptionsArray[2][1];
            pickerCellData.selectedValueArray[3] = Integer.toString(endHourTwelve);

            pickerCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
                @Override
                public CharSequence description() {
                    // The selection is read each time the description is requested, so later
                    // picker changes show up.
                    int startHour = Integer.valueOf(pickerCellData.selectedValueArray[1]);
                    int endHour = Integer.valueOf(pickerCellData.selectedValueArray[3]);
                    String startAP = pickerCellData.selectedValueArray[0];
                    String endAp = pickerCellData.selectedValueArray[2];
                    // Start 9 and end 5 give 9:00, the start marker, a tilde, 5:00 and the end
                    // marker, with the hour unpadded.
                    String str = StringUtils.format("%d:00%s~%d:00%s", startHour, startAP, endHour, endAp);
                    return SpannableStringUtils.generateDurationSpannableString(context, str);
                }
            };
            
        } else {
            // This must run before mOptionsArray is replaced below, because PM is detected against
            // the old marker column. Anything but index 1 is taken as AM.
            boolean isStartPM = pickerCellData.selectedValueArray[0].equals(pickerCellData.mOptionsArray[0][1]);
            int startHourTwelve = Integer.valueOf(pickerCellData.selectedValueArray[1]);
            int startHourOfDay = BHTimeSystem.transformHourToHourOfDay(startHourTwelve, isStartPM);

            boolean isEndPM = pickerCellData.selectedValueArray[2].equals(pickerCellData.mOptionsArray[2][1]);
            int endHourTwelve = Integer.valueOf(pickerCellData.selectedValueArray[3]);
            int endHourOfDay = BHTimeSystem.transformHourToHourOfDay(endHourTwelve, isEndPM);

            pickerCellData.mOptionsArray = PickerOptionsUtils.createNotifyDurationOptionsArray(false);
            pickerCellData.selectedValueArray = new String[2];
            pickerCellData.selectedValueArray[0] = Integer.toString(startHourOfDay);
            pickerCellData.selectedValueArray[1] = Integer.toString(endHourOfDay);

            pickerCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
                @Override
                public CharSequence description() {
                    int startHour = Integer.valueOf(pickerCellData.selectedValueArray[0]);
                    int endHour = Integer.valueOf(pickerCellData.selectedValueArray[1]);
                    // Hours are padded to two digits, so start 7 and end 22 give 07:00~22:00.
                    return StringUtils.format("%02d:00~%02d:00", startHour, endHour);
                }
            };
        }
    }
}
