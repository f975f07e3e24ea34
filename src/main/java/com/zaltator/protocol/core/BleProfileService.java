/*
 * Android service that owns one BLE link and a pipeline for its commands. onCreate builds a
 * BleManager that reports link events back to this class, and a BHCommandManager that queues
 * outgoing commands. Each link callback becomes a local broadcast whose action is one of the
 * constants below, so UI code registers with getUartIntentFilter to follow the connection.
 * Outgoing commands enter through addCommand and leave through onCommandSend to the BLE manager.
 * Incoming characteristic values go the other way, into the command manager. The command queue is
 * cleared when notifications come up and when the link drops, so queued commands are dropped at
 * those points.
 */
package com.zaltator.protocol.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.zaltator.protocol.core.interfaces.BleManagerCallbacks;
import com.zaltator.protocol.core.interfaces.IBHNotifyIndication;

public class BleProfileService extends Service implements BleManagerCallbacks {

    /**
     * broadcastUpdate sends these actions with no extras, so receivers learn the event from the
     * action string alone.
     */
    public static final String ACTION_GATT_CONNECTED = "com.zaltator.uart.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.zaltator.uart.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_CONNECTING = "com.zaltator.uart.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zaltator.uart.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_TXNOTIFICATION_ENABLED = "com.zaltator.uart.ACTION_TXNOTIFICATION_ENABLED";
    public static final String ACTION_GATT_DEVICE_READY = "com.zaltator.uart.ACTION_GATT_DEVICE_READY";
    public static final String ACTION_DATA_AVAILABLE = "com.zaltator.uart.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DEVICE_NOT_SUPPORTED = "com.zaltator.uart.ACTION_DEVICE_NOT_SUPPORTED";
    public static final String ACTION_GATT_CONN_TIMEOUT = "com.zaltator.ACTION_GATT_CONN_TIMEOUT";
    public static final String ACTION_GATT_DISCONNECTING = "com.zaltator.uart.ACTION_GATT_DISCONNECTING";

    protected BluetoothAdapter mBluetoothAdapter;

    protected BleManager mUartManager;
    protected BHCommandManager mCommandManager;
    /**
     * Set by connect and never cleared in this class, so it outlives a disconnect and
     * onBluetoothEnabled can reconnect to it.
     */
    protected BluetoothDevice mBluetoothDevice;
    /**
     * Monitor used for the timed wait in onBluetoothEnabled.
     */
    protected final Object mLock = new Object();

    public boolean isConnected() {

        return  mUartManager.isConnected();
    }

    public boolean isSyncingData() {
        return mCommandManager.isBusy();
    }


    public class LocalBinder extends Binder {
    }

    /**
     * Joins the package name and the simple name, so a subclass com.example.Foo gives
     * "com.example.Foo". For a nested class the outer class name is left out.
     */
    public static String getServiceName(Class<? extends  BleProfileService> clazz) {
        return String.format("%s.%s", clazz.getPackage().getName(), clazz.getSimpleName());
    }

    /**
     * Covers all ten actions this service broadcasts. The intents are local broadcasts, so the
     * filter must be registered through LocalBroadcastManager, not Context.registerReceiver.
     */
    public static IntentFilter getUartIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTING);
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_GATT_DEVICE_READY);
        filter.addAction(ACTION_DATA_AVAILABLE);
        filter.addAction(ACTION_DEVICE_NOT_SUPPORTED);
        filter.addAction(ACTION_GATT_CONN_TIMEOUT);
        filter.addAction(ACTION_GATT_DISCONNECTING);
        filter.addAction(ACTION_TXNOTIFICATION_ENABLED);
        return filter;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On hardware without Bluetooth the adapter is null.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The BLE manager reports link events back to this service through the BleManagerCallbacks
        // methods below.
        mUartManager = new BleManager(this);
        mUartManager.setCallbacks(this);


        mCommandManager = new BHCommandManager(this);

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent. The intent is not read here.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the service when the user removes the app's task, so onDestroy then closes the BLE
        // link.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUartManager != null) {
            // The link is closed first, then the manager's own teardown runs.
            mUartManager.close();
            mUartManager.onDestroy();
            mUartManager = null;
        }

        if (mCommandManager != null) {
            mCommandManager.close();
            mCommandManager = null;
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        mUartManager.setAutoConnect(autoConnect);
    }

    public void setOnNotifyIndication(IBHNotifyIndication notifyIndication) {
        mCommandManager.setNotifyIndication(notifyIndication);
    }

    public void connect(@NonNull final String deviceAddress) {

        // When a link is already up, nothing happens, even if deviceAddress names another device.
        if (isConnected()) {
            return;
        }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address. That case,
            // and a null adapter, end here without connecting and without any broadcast.
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddress);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        mUartManager.connect(mBluetoothDevice);
    }

    public void disconnect() {
        // A connected or connecting link is torn down with disconnect. A link that is already
        // disconnected or disconnecting only has its resources closed.
        final int connectionState = mUartManager.getConnectionState();
        if (connectionState != BluetoothGatt.STATE_DISCONNECTED
                && connectionState != BluetoothGatt.STATE_DISCONNECTING)
            mUartManager.disconnect();
        else
            mUartManager.close();
    }

    public void clearCommandQueue() {
        mCommandManager.clear();
    }


    public int addCommand(int flag, @NonNull BHCommandHolder holder) {
        return mCommandManager.addCommand(flag, holder);
    }

    public void onCommandSend(@NonNull BHCommandHolder holder) {
        // Bridge from the command side to the BLE side: the holder is forwarded unchanged to the
        // BLE manager.
        mUartManager.onSendCommandHolder(holder);
    }


    @Override
    public void onBluetoothEnabled() {

        synchronized (mLock) {
            try {
                // Blocks the calling thread for up to two seconds unless something notifies mLock.
                // The finally block reconnects even if the wait is interrupted.
                mLock.wait(2 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // Reconnect to the last device once Bluetooth is back on.
                if (mBluetoothDevice != null) {
                    mUartManager.connect(mBluetoothDevice);
                }
            }
        }
    }

    @Override
    public void onBluetoothDisabled() {

    }

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        broadcastUpdate(ACTION_GATT_CONNECTED);
    }

    @Override
    public void onDeviceConnecting(BluetoothDevice bluetoothDevice) {
        broadcastUpdate(ACTION_GATT_CONNECTING);
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice bluetoothDevice) {
        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
    }

    @Override
    public void onNotificationEnabled(BluetoothDevice bluetoothDevice) {
        broadcastUpdate(ACTION_TXNOTIFICATION_ENABLED);
        // Clearing here drops commands queued before notifications were enabled on the link.
        mCommandManager.clear();
    }

    @Override
    public void onDeviceReady(BluetoothDevice bluetoothDevice) {
        // That means zaltator UART Service Profile has been found. So we can notify connected state.
        broadcastUpdate(BleProfileService.ACTION_GATT_DEVICE_READY);
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice bluetoothDevice) {

        // UI Notify disconnecting.
        broadcastUpdate(ACTION_GATT_DISCONNECTING);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        // Your device that supports the BH UART Service has disconnected from this Device.
        broadcastUpdate(ACTION_GATT_DISCONNECTED);
        // Queued commands are dropped because the link they were meant for is gone.
        mCommandManager.clear();
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        // A link loss reaches receivers the same way as a normal disconnect, with the same queue
        // clear.
        broadcastUpdate(ACTION_GATT_DISCONNECTED);
        mCommandManager.clear();
    }

    @Override
    public void onDataReceived(BluetoothDevice bluetoothDevice,
                               BluetoothGattCharacteristic characteristic) {

        // The raw bytes of the characteristic's current value are passed to the command manager as
        // they are.
        final byte[] data = characteristic.getValue();
        mCommandManager.onDataReceived(data);
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        // An active link is disconnected before receivers learn the device is unsupported.
        if (isConnected()) {
            disconnect();
        }
        broadcastUpdate(BleProfileService.ACTION_DEVICE_NOT_SUPPORTED);
    }

    @Override
    public void onError(BluetoothDevice bluetoothDevice, String message, int errorCode) {

    }

    protected void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // Only receivers registered with LocalBroadcastManager in this process get the intent.
        LocalBroadcastManager.getInstance(BleProfileService.this).sendBroadcast(intent);
    }

}
