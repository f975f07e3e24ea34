/*
 * Runs the firmware update over the shared BHUartBinder. After checking that the link is up and no
 * sync is running, it sends the open-DFU command and reports progress to the delegate. It then
 * scans for a device advertising a DFU name and finally starts the DFU service with that device
 * and a firmware zip. The selected device, set by the scan or by setDfuTarg, links the search to
 * onUpload, which returns early without it. As a JKVObserver of the binder's connection state, an
 * observed disconnect also restarts the target search.
 */
package com.zaltator.protocol.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.ProtocolUtils;
import com.zaltator.protocol.core.BHCommands;
import com.zaltator.protocol.core.BHMessage;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.scanner.BluetoothScanner;
import com.zaltator.protocol.scanner.IBluetoothScannerDelegate;
import com.zaltator.protocol.util.StringUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Dfu过程控制类
 */
public class DfuManager implements JKVObserver {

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

	public static final int DfuManagerOpenDfuStateSuccessDisconnecting = 2;

	public static final int DfuManagerOpenDfuStateSuccessDisconnected = 3;

	public static final int DfuManagerOpenDfuStateFailed = 4;

	public static final int DfuManagerOpenDfuStateFailed_NotConnected = 5;

	public static final int DfuManagerOpenDfuStateFailed_Syncing = 6;

	private BluetoothDevice selectedDevice;

	private BluetoothScanner scanner;

	private IDfuManagerDelegate dfuManagerDelegate;

	private final Object mLock = new Object();

	private ArrayList<String> dfuFilters;

	/**
	 * Only replies whose what is the reset operation count; arg3, narrowed to a byte, is zero on
	 * success.
	 */
	private ICommandCallback commandCallback = new ICommandCallback() {
		@Override
		public void onCommandCallBack(BHMessage message) {
			int what = message.what;
			byte errCode = (byte) message.arg3;

			if ( what == BHCommands.OperationID_RESET) {
				if (errCode == 0) {
					Logger.d("onCommandCallBack: 开启dfu成功");
					openDfuSuccess();
				} else {
					Logger.d("onCommandCallBack: 开启dfu失败");
					openDfuFailed();
				}
			}
		}
	};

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
			if (result.getScanRecord() != null) {
				deviceName = result.getScanRecord().getDeviceName();
			}

			if (!TextUtils.isEmpty(deviceName)) {
				// Only names starting with DfuTarg, DFU_Z3 or DFU_Z4 match. The first match sets
				// selectedDevice before the scan is stopped, and later advertisers are ignored.
				if (deviceName.startsWith("DfuTarg") || deviceName.startsWith("DFU_Z3")
						|| deviceName.startsWith("DFU_Z4")) {
					onDfuTargDiscovered(result);
					scanner.stopScan();
				}
			}
		}
	};


	public static DfuManager create(IDfuManagerDelegate dfuManagerDelegate) {

		DfuManager dfuManager = new DfuManager();
		dfuManager.dfuManagerDelegate = dfuManagerDelegate;
		return dfuManager;
	}

	private void waitFor(int aMillis) {
		synchronized (mLock) {
			try { mLock.wait(aMillis); } catch (final InterruptedException e) { e.printStackTrace();}
		}
	}

	public ArrayList<String> getDfuFilters() {
		return dfuFilters;
	}

	public void setDfuFilters(ArrayList<String> dfuFilters) {
		this.dfuFilters = dfuFilters;
	}

	private boolean checkDfuName(String deviceName) {
		if (StringUtils.isEmpty(deviceName)) return true;

		return false;
	}

	// 0.尝试进入
	public void attemptOpenDfuMode() {
		// Each failure is reported as its own state and ends the attempt before any command is
		// sent.
		boolean isConnected = BHUartBinder.getInstance().isConnected();
		if (!isConnected) {
			updateOpenDfuState(DfuManagerOpenDfuStateFailed_NotConnected);
			return;
		}

		boolean isSyncingData = BHUartBinder.getInstance().isSyncingData();
		if (isSyncingData) {
			updateOpenDfuState(DfuManagerOpenDfuStateFailed_Syncing);
			return;
		}
		updateOpenDfuState(DfuManagerOpenDfuStateOpenning);

		// Auto-connect is disabled before the open-DFU command is queued; the result comes back
		// later through commandCallback.
		BHUartBinder.getInstance().setAutoConnect(false);
		BHUartBinder.getInstance().openDFU(commandCallback);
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

	// 注册连接断开监听
	private void registerObserveConnectionState() {
		// Subscribes this object to the binder's connection-state changes; observeValue then
		// receives them.
		BHUartBinder.getInstance().observeConnectionState(this);
	}

	// 监听断开（升级就要断开的流程）
	private void resignObserveConnectionState() {
		// The observer is removed first, so later state changes cannot start a second search.
		// Success is then reported again and the target search begins.
		BHUartBinder.getInstance().removeObserver(this);
		Logger.d("To upgrade device has disconnected.");
		updateOpenDfuState(DfuManagerOpenDfuStateSuccess);

		// 2.搜索设备
		searchDfuTarget();
	}
	@Override
	public void observeValue(Object newValue, String changedName, String kind) {
		// Only did-change notifications are handled. The new connection state arrives in
		// newValue, cast to Integer, and changedName says which value changed.
		if (kind.equals(JKVObservable.KVO_DID_CHANGE)) {
			switch (changedName) {
			case BHUartBinder.VARNAME_CONNECTIONSTATE:
				Integer newState = (Integer) newValue;
				if (newState.intValue() == BHUartBinder.UART_PROFILE_DISCONNECTED) {
					resignObserveConnectionState();
				}
				break;
				default:
					break;
			}
		}
	}

	@Override
	public void receivedNotification(String name, Object value) {

	}

	// 2.搜索升级设备
	@Deprecated
	public void searchDfuTarget() {
		// The scanner is created once and reused, so filters passed to the other overload apply
		// only if that overload is the first to create it.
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
		// A stop after a match leaves selectedDevice set and reports nothing; NotFound goes out
		// only when neither a scan match nor setDfuTarg has chosen a device.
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

		// A DFU service that is not running is only logged; the upload goes ahead anyway.
		if (!isDfuServiceRunning(context)) {
			Log.d(TAG, "The dfu service not running.");
		}

		if (selectedDevice == null) {
			Log.d(TAG, "The selectedDevice is null.");
			return;
		}

		// The initiator targets the selected device by address. It keeps no bond, does not force
		// DFU, disables packet-receipt notifications, takes the firmware as a zip and starts as
		// MDfuBaseService.
		final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress());
		starter.setDeviceName(selectedDevice.getName());
		starter.setKeepBond(false);
		starter.setForceDfu(false);
		starter.setPacketsReceiptNotificationsEnabled(false);

		starter.setZip(fileUri);

		starter.start(context, MDfuBaseService.class);
	}
}
