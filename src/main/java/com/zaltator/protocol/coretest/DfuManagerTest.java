/*
 * Drives a firmware update over the testing UART binding. It checks the link, asks the device over
 * that link to enter DFU mode, and on success scans for a device advertising a DFU name. It then
 * hands the chosen device and a zip file to the DFU service. Progress goes to the delegate on two
 * separate channels, one for opening DFU mode and one for the scanner. The selected device links
 * the steps: the scan or setDfuTarg sets it, and onUpload does nothing until it is set.
 */
package com.zaltator.protocol.coretest;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.protocol.ProtocolUtils;
import com.zaltator.protocol.core.BHCommands;
import com.zaltator.protocol.core.BHMessage;
import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.protocol.dfu.IDfuManagerDelegate;
import com.zaltator.protocol.dfu.MDfuBaseService;
import com.zaltator.protocol.scanner.BluetoothScanner;
import com.zaltator.protocol.scanner.IBluetoothScannerDelegate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Dfu过程控制类
 */
public class DfuManagerTest {

	private static final String TAG = "DfuManager";

	@Retention(RetentionPolicy.SOURCE)
	public @interface DfuManagerScannerState {
	}

	public static final int DfuManagerScannerStateScanning = 0;

	public static final int DfuManagerScannerStateStoped = 1;

	public static final int DfuManagerScannerStateDiscovered = 2;

	public static final int DfuManagerScannerStateNotFound = 3;

	@Retention(RetentionPolicy.SOURCE)
	public @interface DfuManagerOpenDfuState {
	}

	public static final int DfuManagerOpenDfuStateOpenning = 0;

	public static final int DfuManagerOpenDfuStateSuccess = 1;

	public static final int DfuManagerOpenDfuStateFailed = 2;

	public static final int DfuManagerOpenDfuStateFailed_NotConnected = 3;

	public static final int DfuManagerOpenDfuStateFailed_Syncing = 4;

	private BluetoothDevice selectedDevice;

	private BluetoothScanner scanner;

	private IDfuManagerDelegate dfuManagerDelegate;

	private final Object mLock = new Object();

	/**
	 * Handles the reply to the open-DFU command. Only replies whose what is the reset operation
	 * are acted on; arg3 is narrowed to a byte, where zero means success and any other value means
	 * failure.
	 */
	private ICommandCallback commandCallback = new ICommandCallback() {
		@Override
		public void onCommandCallBack(BHMessage message) {
			int what = message.what;
			byte errCode = (byte) message.arg3;

			if ( what == BHCommands.OperationID_RESET) {
				if (errCode == 0) {
					Log.d(TAG, "onCommandCallBack: 开启dfu成功");
					openDfuSuccess();
				} else {
					Log.d(TAG, "onCommandCallBack: 开启dfu失败");
					openDfuFailed();
				}
			}
		}
	};

	/**
	 * Maps the scanner's raw states onto this class's scanner states. A stop reports NotFound only
	 * when nothing was selected, because a successful match stops the scan itself.
	 */
	private IBluetoothScannerDelegate scannerDelegate = new IBluetoothScannerDelegate() {

		@Override
		public void onScanStateChanged(int newState) {
			switch (newState) {
			case BluetoothScanner.SCAN_STATE_SCANNING:
				updateScannerState(DfuManagerScannerStateScanning);
				break;
			case BluetoothScanner.SCAN_STATE_STOPPED:
				onScannerStoped();
				break;
			default:

				break;
			}
		}

		@Override
		public void onScanResult(ScanResult result) {
			String deviceName = null;
			// The scan record may be absent; the name then stays null and the result is ignored.
			if (result.getScanRecord() != null) {
				deviceName = result.getScanRecord().getDeviceName();
			}

			if (!TextUtils.isEmpty(deviceName)) {
				// The first advertiser whose name starts with DfuTarg or DFU_ becomes the target,
				// and the scan is then stopped, so later matches are never seen. The device is
				// recorded before stopScan, so selectedDevice is already set if the stop callback
				// checks it.
				if (deviceName.startsWith("DfuTarg") || deviceName.startsWith("DFU_")) {
					onDfuTargDiscovered(result);
					scanner.stopScan();
				}
			}
		}
	};


	public static DfuManagerTest create(IDfuManagerDelegate dfuManagerDelegate) {

		DfuManagerTest dfuManager = new DfuManagerTest();
		dfuManager.dfuManagerDelegate = dfuManagerDelegate;
		return dfuManager;
	}

	private void waitFor(int aMillis) {
		synchronized (mLock) {
			try { mLock.wait(aMillis); } catch (final InterruptedException e) { e.printStackTrace();}
		}
	}

	// 0.尝试进入
	public void attemptOpenDfuMode() {
		// A missing link and a running data sync each end the attempt with their own state, before
		// any command is queued.
		boolean isConnected = TestingUartBindingManager.getInstance().isConnected();
		if (!isConnected) {
			updateOpenDfuState(DfuManagerOpenDfuStateFailed_NotConnected);
			return;
		}

		boolean isSyncingData = TestingUartBindingManager.getInstance().isSyncingData();
		if (isSyncingData) {
			updateOpenDfuState(DfuManagerOpenDfuStateFailed_Syncing);
			return;
		}
		updateOpenDfuState(DfuManagerOpenDfuStateOpenning);

		// Auto-connect is switched off before the open-DFU command is queued; the reply arrives
		// later on commandCallback.
		TestingUartBindingManager.getInstance().setAutoConnect(false);
		TestingUartBindingManager.getInstance().openDFU(commandCallback);
	}

	private void openDfuFailed() {
		updateOpenDfuState(DfuManagerOpenDfuStateFailed);
	}

	private void openDfuSuccess() {
		updateOpenDfuState(DfuManagerOpenDfuStateSuccess);
		// 2.搜索设备
		searchDfuTarget();
	}

	private void updateOpenDfuState(@DfuManagerOpenDfuState int newState) {
		if (dfuManagerDelegate != null) {
			dfuManagerDelegate.onOpenDfuStateChanged(newState);
		}
	}

	// 2.搜索升级设备
	@Deprecated
	public void searchDfuTarget() {
		// The scanner is built once and then reused. Later calls only restart the scan, so filters
		// given to the other overload take effect only if that overload creates the scanner first.
		if (scanner == null) {
			scanner = BluetoothScanner.create(scannerDelegate);
		}
		scanner.startScan();
	}

	public void searchDfuTarget(String[] filters) {
		if (scanner == null) {
			scanner = BluetoothScanner.create(filters, scannerDelegate);
		}
		scanner.startScan();
	}

	private void onDfuTargDiscovered(ScanResult result) {
		selectedDevice = result.getDevice();
		updateScannerState(DfuManagerScannerStateDiscovered);
	}

	public void setDfuTarg(BluetoothDevice dfuTarg) {
		this.selectedDevice = dfuTarg;
		updateScannerState(DfuManagerScannerStateDiscovered);
	}

	private void onScannerStoped() {
		if (selectedDevice == null) {
			updateScannerState(DfuManagerScannerStateNotFound);
		}
	}

	private void updateScannerState(@DfuManagerScannerState int newState) {
		if (dfuManagerDelegate != null) {
			dfuManagerDelegate.onScannerStateChanged(newState);
		}
	}

	// 是否有服务在跑
	private boolean isDfuServiceRunning(Context context) {
		return ProtocolUtils.checkServiceRunning(context, MDfuBaseService.class.getName());
	}

	// 开启升级流程
	public void onUpload(Context context, String fileUri) {
		Log.d(TAG, "onUpload: " + fileUri);
		if (TextUtils.isEmpty(fileUri)) {
			throw new IllegalArgumentException("The FirmWare filePath is empty.");
		}

		// A DFU service that is not running is only logged; the upload still goes ahead.
		if (!isDfuServiceRunning(context)) {
			Log.d(TAG, "The dfu service not running.");
		}

		if (selectedDevice == null) {
			Log.d(TAG, "The selectedDevice is null.");
			return;
		}

		// The start uses the selected device's address and name, keeps no bond, does not force DFU
		// and disables packet-receipt notifications.
		final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress());
		starter.setDeviceName(selectedDevice.getName());
		starter.setKeepBond(false);
		starter.setForceDfu(false);
		starter.setPacketsReceiptNotificationsEnabled(false);

		starter.setZip(fileUri);

		starter.start(context, MDfuBaseService.class);
	}
}
