package com.zaltator.protocol.util;

import android.bluetooth.BluetoothGattDescriptor;

public class ParserUtils {

    /** The descriptor's UUID and value, for the log. */
    public static String parse(BluetoothGattDescriptor descriptor) {
        return descriptor.getUuid() + " = [" + StringUtils.bytesToHexString(descriptor.getValue()) + "]";
    }
}
