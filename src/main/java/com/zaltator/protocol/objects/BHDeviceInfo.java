/*
 * Parses the device-info reply into dev_version, saves it to and restores it from a private
 * SharedPreferences file, and builds the one-byte payloads for the control command. parseWithBytes
 * reads the first four bytes as an int, little-endian through the base class's buffer, and then
 * logs the result through description().
 */
package com.zaltator.protocol.objects;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The band's device info (reply of 0x86): the firmware build as a little-endian u32.
 * The 0x06 control command carries one sub-command byte, given by the static getters.
 */
public class BHDeviceInfo extends BaseSportInfo {
    private static final String SHP_NAME_DEVICEINFO = "DeviceInfo";
    private static final String DEVICEINFO_KEY_VERSION = "dev_version";

    private static final byte CONTROL_UNBOND = 0x01;
    private static final byte CONTROL_UPGRADE = 0x02;
    private static final byte CONTROL_TEST_SCREEN = 0x03;
    private static final byte CONTROL_TEST_HEARTRATE = 0x04;
    private static final byte CONTROL_CLOSE = 0x05;

    /** The firmware build, compared with the update server's Build. */
    public int dev_version;

    @Override
    public void parseWithBytes(byte[] data) {
        ByteBuffer buffer = createByteBuffer(data);
        try {
            // With fewer than four bytes the underflow is caught, dev_version keeps its earlier
            // value (0 on a new object), and the object is still logged.
            dev_version = buffer.getInt();
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        description();
    }

    public void saveToPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHP_NAME_DEVICEINFO, Context.MODE_PRIVATE);
        // apply returns at once, and later reads through SharedPreferences already see the new
        // value.
        settings.edit().putInt(DEVICEINFO_KEY_VERSION, dev_version).apply();
    }

    public static BHDeviceInfo resumeFromPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHP_NAME_DEVICEINFO, Context.MODE_PRIVATE);
        BHDeviceInfo deviceInfo = new BHDeviceInfo();
        // Gives 0 when nothing has been saved yet.
        deviceInfo.dev_version = settings.getInt(DEVICEINFO_KEY_VERSION, 0);
        return deviceInfo;
    }

    /**
     * Each getter returns a new array, so changing one result leaves the others untouched.
     */
    public static byte[] getUnbondBytes() {
        return new byte[]{CONTROL_UNBOND};
    }

    public static byte[] getUpgradeBytes() {
        return new byte[]{CONTROL_UPGRADE};
    }

    public static byte[] getTestScreen() {
        return new byte[]{CONTROL_TEST_SCREEN};
    }

    public static byte[] getTestHeartRate() {
        return new byte[]{CONTROL_TEST_HEARTRATE};
    }

    public static byte[] getCloseBytes() {
        return new byte[]{CONTROL_CLOSE};
    }

    @Override
    public String toString() {
        return "dev_version = " + dev_version;
    }
}
