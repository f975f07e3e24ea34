package com.zaltator.protocol.scanner;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Told on the main thread: the scan's state (0 scanning, 1 stopped) and each band found.
 */
public interface IBluetoothScannerDelegate {
    void onScanStateChanged(int state);

    void onScanResult(ScanResult result);
}
