package com.zaltator.protocol.scanner;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * A band found by the scan: its device, advertised name (or null) and signal strength.
 */
public class ExtendedBluetoothDevice {
    public BluetoothDevice device;
    public String name;
    public int rssi;

    public ExtendedBluetoothDevice(ScanResult result) {
        device = result.getDevice();
        name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        rssi = result.getRssi();
    }

    public boolean matches(ScanResult result) {
        return device.getAddress().equals(result.getDevice().getAddress());
    }
}
