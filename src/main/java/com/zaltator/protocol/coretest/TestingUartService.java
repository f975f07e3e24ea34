/*
 * Testing profile service whose binder hands out the service instance itself. It treats a device
 * as ready as soon as notifications are enabled on it.
 */
package com.zaltator.protocol.coretest;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import com.zaltator.protocol.core.BleProfileService;

public class TestingUartService extends BleProfileService {
	public class TestingUartLocalBinder extends LocalBinder {
		public TestingUartService getService() {
			return TestingUartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new TestingUartLocalBinder();
	}

	@Override
	public void onNotificationEnabled(BluetoothDevice device) {
		super.onNotificationEnabled(device);
		onDeviceReady(device);
	}
}
