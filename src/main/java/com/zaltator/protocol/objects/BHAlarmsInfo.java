/*
 * Holds a list of alarms, each three bytes (setting, hour, minute), decoded from raw bytes and
 * persisted as one Base64 string in SharedPreferences. parseWithBytes fills alarmsInfoArray from a
 * byte array, and getDataBytes packs the list back in the same order for saveToPreference to
 * store. resumeFromPreference builds a new instance from the stored string, or from fifteen zero
 * bytes when nothing is stored.
 */
package com.zaltator.protocol.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 闹钟信息的描述类
 */
public class BHAlarmsInfo extends BaseSportInfo {

    /**
     * Non-static inner class, so each item can only be created through an enclosing BHAlarmsInfo
     * instance.
     */
    public class BHAlarmInfoItem {

        public byte alarmset = 0;      //byte alarmset; 闹钟设置
        public byte alarmhour = 0;     //byte alarmhour; 闹钟的小时
        public byte alarmminute = 0;   //byte alarminute; 闹钟的分钟

        BHAlarmInfoItem() {
        }

        //赋值
        public void setAlarm(byte set, byte hour, byte minute) {
            alarmset = set;
            alarmhour = hour;
            alarmminute = minute;
        }

    }

    public ArrayList<BHAlarmInfoItem> alarmsInfoArray = new ArrayList<>();      //所有的BHAlarmInfo的数组

    private static final String TAG = "BHAlarmsInfo";

    @Override
    public void parseWithBytes(byte[] data) {
        int bytesPerAlarm = 3;
        // The length check runs before the list is cleared, so a bad payload leaves the earlier
        // alarms in place; 15 bytes give 5 alarms, while 16 bytes are rejected.
        if (data.length % bytesPerAlarm != 0) {
            Log.w(TAG, "parseWithBytes: the bytes array length is wrong!");
            return;
        }
        int alarmCount = data.length / bytesPerAlarm;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        alarmsInfoArray.clear();
        try {
            for (int i = 0; i < alarmCount; i++) {
                BHAlarmInfoItem item = new BHAlarmInfoItem();
                // Java evaluates the three get() calls left to right, so the bytes map in order to
                // set, hour and minute.
                item.setAlarm(buffer.get(), buffer.get(), buffer.get());
                alarmsInfoArray.add(item);
            }

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            //TODO: 怎么处理? 这个发生之后, 数据无法解析了
        }
        buffer.clear();
    }

    private byte[] getDataBytes() {
        int bytesPerAlarm = 3;
        // Sized at exactly three bytes per alarm, so array() returns the whole backing array with
        // no padding; an empty list yields an empty array.
        ByteBuffer buffer = ByteBuffer.allocate(alarmsInfoArray.size() * bytesPerAlarm);
        for (BHAlarmInfoItem item : alarmsInfoArray) {
            buffer.put(item.alarmset);
            buffer.put(item.alarmhour);
            buffer.put(item.alarmminute);
        }
        byte[] bytes = buffer.array();
        buffer.clear();
        return bytes;
    }
    /* ======== SharedPreferences ========= */
    private static final String SHP_NAME_ALARMSINFO = "AlarmsInfo";
    private static final String SHP_KEY_ALARM_BYTES = "AlarmBytes";

    /* ======== Save & Load ======== */
    //保存
    public void saveToPreference(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHP_NAME_ALARMSINFO,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // apply() commits the edit asynchronously; the bytes go in as Base64 text because this
        // entry holds a string.
        editor.putString(SHP_KEY_ALARM_BYTES, android.util.Base64.encodeToString(getDataBytes(),
                android.util.Base64.DEFAULT));
        editor.apply();
    }


    //从SharePreference恢复
    public static BHAlarmsInfo resumeFromPreference(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHP_NAME_ALARMSINFO,
                Context.MODE_PRIVATE);
        BHAlarmsInfo alarmsInfo = new BHAlarmsInfo();

        String lastBytesInfo = pref.getString(SHP_KEY_ALARM_BYTES, null);
        // With a missing or empty value, fifteen zero bytes parse into five alarms with every
        // field 0.
        if (TextUtils.isEmpty(lastBytesInfo)) {
            alarmsInfo.parseWithBytes(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0});
        } else {
            alarmsInfo.parseWithBytes(android.util.Base64.decode(lastBytesInfo,
                    android.util.Base64.DEFAULT));
        }
        return alarmsInfo;
    }
}
