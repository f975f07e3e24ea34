/*
 * Remembers the address and name of the device recorded last. It keeps them in two fields and also
 * persists them under the default preferences from BHUserPreference. resumeRecordDevice copies the
 * stored values into the fields, recordDevice writes both the fields and the preferences, and
 * removeRecordDevice erases both. hasRecord and the getters read only the fields, so after a
 * restart they report no record until resumeRecordDevice has run.
 */
package com.zaltator.protocol.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.zaltator.protocol.util.BHUserPreference;

/**
 * <p>自动连接设备管理</p>
 */
public class BHBondDeviceManager {

    /**
     * 当前使用中的设备名称
     */
    private String mRecordDeviceName;

    /**
     * 当前使用中的设备地址
     */
    private String mRecordDeviceAddress;

    private static final String BH_SHAREDPRE_DEVICE_NAME = "deviceName";
    private static final String BH_SHAREDPRE_DEVICE_ADDR = "deviceAddr";

    /**
     * 是否有记录到设备的地址和名字
     *
     * @return true or false
     */
    public boolean hasRecord() {
        // Only the address decides. A stored name with no address still counts as no record.
        return mRecordDeviceAddress != null;
    }

    /**
     * 获取已记录的设备蓝牙地址
     *
     * @return 设备蓝牙地址
     */
    @Nullable
    public String getRecordDeviceAddress() {
        return mRecordDeviceAddress;
    }

    /**
     * 获取已记录的设备名称
     *
     * @return 设备名称
     */
    @Nullable
    public String getRecordDeviceName() {
        return mRecordDeviceName;
    }

    /**
     * resume上一次已连接的设备地址和名字
     *
     * @param context 上下文
     */
    public void resumeRecordDevice(Context context) {
        SharedPreferences defaultPreference = BHUserPreference.getDefaultPreference(context);
        // Each value becomes null when its key was never written or has been removed.
        this.mRecordDeviceAddress = defaultPreference.getString(BH_SHAREDPRE_DEVICE_ADDR, null);
        this.mRecordDeviceName = defaultPreference.getString(BH_SHAREDPRE_DEVICE_NAME, null);
    }

    /**
     * 记录当前连接上的设备地址和名字
     *
     * @param context 上下文
     * @param address 设备地址
     * @param name    设备名称
     */
    public void recordDevice(Context context, String address, String name) {
        SharedPreferences.Editor editor = BHUserPreference.getDefaultPreference(context).edit();
        editor.putString(BH_SHAREDPRE_DEVICE_NAME, name);
        editor.putString(BH_SHAREDPRE_DEVICE_ADDR, address);
        // apply writes the preferences asynchronously, but the fields are set right after it, so
        // the getters return the new values at once.
        editor.apply();
        this.mRecordDeviceName = name;
        this.mRecordDeviceAddress = address;
    }

    /**
     * 移除保存的设备信息
     *
     * @param context 上下文
     */
    public void removeRecordDevice(Context context) {
        // The in-memory copy is cleared first, so hasRecord turns false even before the
        // asynchronous removal reaches storage.
        this.mRecordDeviceAddress = null;
        this.mRecordDeviceName = null;

        SharedPreferences.Editor editor = BHUserPreference.getDefaultPreference(context).edit();
        editor.remove(BH_SHAREDPRE_DEVICE_NAME);
        editor.remove(BH_SHAREDPRE_DEVICE_ADDR);
        editor.apply();
    }
}
