/*
 * Wraps the Nordic compatibility scanner. startScan arms a ten-second stop on a main-thread
 * handler and starts a low-latency scan with no filters. stopScan cancels that stop, halts the
 * scan and reports the stopped state. Name filtering happens in the callback, which drops results
 * once scanning is cleared. The scanning flag turns a repeated start or stop into a no-op beyond
 * the timer.
 */
package com.zaltator.protocol.scanner;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scans for bands for a while (a new start while scanning extends it) and passes on those whose names start with one of the given
 * prefixes (all, without prefixes). Everything reaches the delegate on the main thread.
 */
public class BluetoothScanner {
    public static final int SCAN_STATE_SCANNING = 0;
    public static final int SCAN_STATE_STOPPED = 1;
    private static final long SCAN_DURATION_MS = 10000;

    private final String[] namePrefixes;
    private final IBluetoothScannerDelegate delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scanning;

    private BluetoothScanner(String[] namePrefixes, IBluetoothScannerDelegate delegate) {
        this.namePrefixes = namePrefixes;
        this.delegate = delegate;
    }

    public static BluetoothScanner create(IBluetoothScannerDelegate delegate) {
        return new BluetoothScanner(null, delegate);
    }

    public static BluetoothScanner create(String[] namePrefixes, IBluetoothScannerDelegate delegate) {
        return new BluetoothScanner(namePrefixes, delegate);
    }

    public void startScan() {
        // Removing before posting re-arms the timer, so a start at 4 s into a scan moves the stop
        // to 14 s.
        handler.removeCallbacks(stopRunnable);
        handler.postDelayed(stopRunnable, SCAN_DURATION_MS);
        if (scanning) {
            return;
        }
        scanning = true;
        report(SCAN_STATE_SCANNING);   // before any result
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // The handler argument makes the library deliver callbacks on the main thread, and the
        // empty filter list lets every device through to isWanted.
        BluetoothLeScannerCompat.getScanner().startScan(new ArrayList<ScanFilter>(), settings, scanCallback, handler);
    }

    public void stopScan() {
        // Cancels the pending stop even when no scan runs, so the next start gets a full period.
        handler.removeCallbacks(stopRunnable);
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
        report(SCAN_STATE_STOPPED);
    }

    /** A scan may be started or stopped from any thread; its states reach the delegate on the main thread. */
    private void report(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onScanStateChanged(state);
            }
        });
    }

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private boolean isWanted(ScanResult result) {
        if (namePrefixes == null) {
            return true;
        }
        // When prefixes are set, a result without a scan record or an advertised name never
        // matches.
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            return false;
        }
        for (String prefix : namePrefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Checking scanning drops results delivered after stopScan has cleared the flag.
            if (scanning && isWanted(result)) {
                delegate.onScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is handled like the timer running out: the flag clears and the stopped
            // state is reported.
            stopScan();
        }
    };
}
