/*
 * Declares the events a BLE manager reports to its owner: the connection lifecycle (connecting,
 * connected, disconnecting, disconnected, link loss), service discovery and readiness,
 * notifications being enabled, incoming characteristic values, an unsupported device, adapter on
 * and off changes, and errors. Every device event carries the BluetoothDevice it concerns, so one
 * listener can serve several devices; only the two adapter events come without a device.
 */
package com.zaltator.protocol.core.interfaces;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 管理类回调
 */
public interface BleManagerCallbacks {

	/**
	 * Called when device gets connected.
	 * 设备已经连接
	 */
	void onDeviceConnected(final BluetoothDevice device);

	/**
	 * 设备已经断开连接
	 */
	void onDeviceDisconnected(final BluetoothDevice device);

	/**
	 * 设备正在连接
	 */
	void onDeviceConnecting(final BluetoothDevice device);

	/**
	 * 设备正在断开连接
	 */
	void onDeviceDisconnecting(final BluetoothDevice device);

	/**
	 * Connected device has service discovery completed.
	 */
	void onServicesDiscovered(final BluetoothDevice device);

	/**
	 * The device is ready for use.
	 * 设备可以使用，反馈给APP
	 */
	void onDeviceReady(final BluetoothDevice device);

	/**
	 * Called when notifications have been enabled.
	 */
	void onNotificationEnabled(final BluetoothDevice device);

	/**
	 * Called when a link loss occurred.
	 */
	void onLinklossOccur(final BluetoothDevice device);

	/**
	 * Called when received value of characteristic
	 */
	void onDataReceived(final BluetoothDevice device, final BluetoothGattCharacteristic characteristic);

	/**
	 * Called when service discovery has been finished but the main services has not been found.
	 * 当服务搜索完成后依然没有找到必备服务
	 */
	void onDeviceNotSupported(final BluetoothDevice device);

	/**
	 * Called then Bluetooth Adapter has been disabled.
	 */
	void onBluetoothDisabled();

	/**
	 * Called then Bluetooth Adapter has been enabled.
	 */
	void onBluetoothEnabled();

	/**
	 * Reports a failure on the given device as both a readable message and a numeric code, so a
	 * listener can show the one and branch on the other.
	 */
	void onError(final BluetoothDevice device, final String message, final int errorCode);
}
