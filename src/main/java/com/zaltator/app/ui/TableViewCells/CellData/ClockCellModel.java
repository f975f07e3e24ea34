package com.zaltator.app.ui.TableViewCells.CellData;

import com.zaltator.protocol.core.BHCommands;
import com.zaltator.protocol.core.BHTimeSystem;

/**
 * Model of an alarm row: the alarm set byte (week days plus the on bit 0x80) and its time. These
 * three bytes are what is sent to the band, so the checked state lives in the set byte. The title
 * is the time, e.g. "07:30" or "07:30 AM".
 */
public class ClockCellModel extends BaseCellData {
    public int clockIndex;

    private byte clockSet;
    private byte hour;
    private byte minute;

    public void setClockSet(byte clockSet) {
        this.clockSet = clockSet;
    }

    public byte getClockSet() {
        return clockSet;
    }

    public void setClockTime(byte hour, byte minute) {
        this.hour = hour;
        this.minute = minute;
        titleText = BHTimeSystem.getInstance().format24HourTimeStr(hour, minute);
    }

    public byte getHour() {
        return hour;
    }

    public byte getMinute() {
        return minute;
    }

    public void setChecked(boolean checked) {
        if (checked) {
            clockSet |= BHCommands.MASK_ALARM_ACTIVITED;
        } else {
            clockSet &= ~BHCommands.MASK_ALARM_ACTIVITED;
        }
    }

    public boolean isChecked() {
        return BHCommands.isAlarmChecked(clockSet);
    }
}
