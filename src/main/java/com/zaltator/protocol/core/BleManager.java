/*
 * Manages one Bluetooth LE GATT link to a device that exposes a UART-style service. connect opens
 * or reuses a GATT client, and the inner callback reacts to a successful connection by scheduling
 * service discovery. Discovery finds the RX (written) and TX (notifying) characteristics, and
 * their presence triggers enabling TX notifications through the client configuration descriptor.
 * Incoming data, state changes and errors are all forwarded to the registered BleManagerCallbacks,
 * which must be set before connecting because they are called without null checks. App calls and
 * GATT callbacks share the GATT object, the characteristics and the connection flags, and
 * mUserDisconnected decides whether a drop is reported as a disconnect or answered by a reconnect
 * two seconds later.
 */
package com.zaltator.protocol.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.BleManagerCallbacks;
import no.nordicsemi.android.error.GattError;
import com.zaltator.protocol.util.CommandName;
import com.zaltator.protocol.util.ParserUtils;
import com.zaltator.protocol.util.StringUtils;

import java.lang.reflect.Method;
import java.util.UUID;

public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * Service and characteristics of the UART profile: this class writes command packets to RX,
     * and the device sends data back by notifying on TX.
     */
    private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UART_RX_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UART_TX_CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    /**
     * A Handler built without a Looper binds to the constructing thread's looper, so the delayed
     * discovery and reconnect runnables run on that thread.
     */
    private final Handler mHandler;

    protected BluetoothGatt mBluetoothGatt;
    private BleManagerGattCallback mGattCallback;
    private BleManagerCallbacks mCallbacks;
    protected BluetoothGattCharacteristic mRXCharacteristic, mTXCharacteristic;
    /**
     * mConnected is true only between onDeviceConnected and notifyDisconnected or close;
     * mConnectionState also records the CONNECTING and DISCONNECTING phases in between.
     */
    private boolean mConnected = false;
    private int mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
    /**
     * mAutoConnect is the caller's preference, while mUserDisconnected marks the next
     * disconnection as intentional, so onDeviceDisconnected closes instead of scheduling a
     * reconnect.
     */
    private boolean mAutoConnect = true;
    private boolean mUserDisconnected = false;
    /**
     * Guards replacement and closing of mBluetoothGatt between connect and close.
     */
    private final Object mLock = new Object();
    private BluetoothDevice mBluetoothDevice;

    public BleManager(Context context) {
        mContext = context;
        mHandler = new Handler();
        // The receiver stays registered until onDestroy, which must be called exactly once because
        // unregistering an unknown receiver throws.
        mContext.registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void onDestroy() {
        mContext.unregisterReceiver(mBluetoothStateBroadcastReceiver);
    }

    protected BleManagerGattCallback getGattCallback() {
        // Created lazily; close clears it, so each fresh connectGatt after a close gets a new
        // callback instance.
        if (mGattCallback == null) mGattCallback = new BleManagerGattCallback();
        return mGattCallback;
    }

    public boolean shouldAutoConnect() {
        return mAutoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        mAutoConnect = autoConnect;
        // Turning auto-connect off also marks the link as user-disconnected, so an unexpected drop
        // is reported without reconnecting; turning it on clears the mark.
        mUserDisconnected = !autoConnect;
    }

    /**
     * Devices are matched by hardware address, so two BluetoothDevice objects for the same radio
     * count as the same device.
     */
    private boolean isSameDevice(@NonNull final BluetoothDevice device) {
        if (mBluetoothDevice == null) {
            return false;
        }

        final String newAddress = device.getAddress();
        final String currentAddress = mBluetoothDevice.getAddress();
        return newAddress.equals(currentAddress);
    }

    public void setCallbacks(BleManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void connect(@NonNull final BluetoothDevice device) {
        // While a link is up, any call is ignored, even for a different device.
        if (mConnected) {
            return;
        }

        synchronized (mLock) {
            if (mBluetoothGatt != null) {
                // For the same device the existing client is asked to reconnect rather than
                // opening a new one.
                if (isSameDevice(device)) {
                    // Reuse the existing GATT client for the same device
                    mUserDisconnected = !shouldAutoConnect();
                    Logger.d("Connecting...");
                    mConnectionState = BluetoothGatt.STATE_CONNECTING;
                    mCallbacks.onDeviceConnecting(device);
                    mBluetoothGatt.connect();
                    return;
                } else {
                    // For a different device the old client is closed, and the calling thread
                    // sleeps 200 ms while still holding mLock before a new client is opened.
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    try {
                        Logger.d("wait(200)");
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        boolean autoConnect = shouldAutoConnect();
        mUserDisconnected = !autoConnect;

        mBluetoothDevice = device;

        Logger.d("Connecting...");
        mConnectionState = BluetoothGatt.STATE_CONNECTING;
        mCallbacks.onDeviceConnecting(device);

        Logger.d("gatt = device.connectGatt(autoConnect = false)");
        // connectGatt always gets autoConnect false, so this is a direct connection attempt;
        // mAutoConnect only steers mUserDisconnected and the reconnect path.
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, getGattCallback());
    }

    public void enableTXNotification() {
        Logger.d("enableTXNotification()");

        if (mTXCharacteristic == null) {
            Logger.e("Tx charateristic not found!");
            mCallbacks.onDeviceNotSupported(mBluetoothDevice);
            return;
        }

        // Two steps are needed: enabling notification locally routes changes to
        // onCharacteristicChanged, and writing ENABLE_NOTIFICATION_VALUE to the CCCD asks the
        // device to send them; the write's result arrives in onDescriptorWrite.
        mBluetoothGatt.setCharacteristicNotification(mTXCharacteristic, true);
        BluetoothGattDescriptor descriptor = mTXCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean disconnect() {
        // Set before the guard, so even a call made while not connected makes the next drop count
        // as intentional.
        mUserDisconnected = true;
        mHandler.removeCallbacksAndMessages(null);
        if (!mConnected || mBluetoothGatt == null) return false;

        Logger.d("Disconnecting...");
        mConnectionState = BluetoothGatt.STATE_DISCONNECTING;
        mCallbacks.onDeviceDisconnecting(mBluetoothGatt.getDevice());
        Logger.d("gatt.disconnect()");
        // Returns once the request is issued; the actual disconnection is reported later through
        // onConnectionStateChange.
        mBluetoothGatt.disconnect();
        return true;
    }

    protected void onDeviceConnected(BluetoothGatt gatt) {
        mConnected = true;
        mConnectionState = BluetoothGatt.STATE_CONNECTED;
        mCallbacks.onDeviceConnected(gatt.getDevice());
    }

    protected void onUartServiceFound(BluetoothGatt gatt) {
        mCallbacks.onServicesDiscovered(gatt.getDevice());
        // Discovery success leads straight into enabling TX notifications, which completes the
        // setup chain in onDescriptorWrite.
        enableTXNotification();
    }

    protected void onCCCDDescriptorWrite(BluetoothGatt gatt) {
        mCallbacks.onNotificationEnabled(gatt.getDevice());
    }

    protected void onDeviceNotSupported(BluetoothGatt gatt) {
        mCallbacks.onDeviceNotSupported(gatt.getDevice());
        // disconnect marks the drop as user-initiated, so an unsupported device is not
        // reconnected.
        disconnect();
    }

    protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mCallbacks.onDataReceived(gatt.getDevice(), characteristic);
    }

    protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mCallbacks.onDataReceived(gatt.getDevice(), characteristic);
    }

    protected void onDeviceReady(BluetoothGatt gatt) {
        mCallbacks.onDeviceReady(gatt.getDevice());
    }

    /**
     * Clearing the characteristics makes onSendCommandHolder skip packets after a drop; the
     * callback chosen depends on mUserDisconnected, and onDeviceDisconnected then decides between
     * close and reconnect.
     */
    private void notifyDisconnected(BluetoothDevice device) {
        mConnected = false;
        mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
        mRXCharacteristic = null;
        mTXCharacteristic = null;

        if (mUserDisconnected) {
            mCallbacks.onDeviceDisconnected(device);
        } else {
            mCallbacks.onLinklossOccur(device);
        }

        onDeviceDisconnected(device);
    }

    protected void onDeviceDisconnected(BluetoothDevice device) {
        if (mUserDisconnected) {
            // Resets the flag from the preference: with auto-connect on, the flag becomes false,
            // so a later unexpected drop reconnects.
            mUserDisconnected = !shouldAutoConnect();
            Logger.d("连接断开（用户操作）!");
            close();
        } else {
            Logger.d("连接丢失（自动重连）!");
            // close clears mBluetoothDevice and mBluetoothGatt, but the runnable keeps the device
            // argument, so connect after 2000 ms opens a fresh client through connectGatt.
            close();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect(device);
                }
            }, 2000);
        }
    }

    private void onError(BluetoothDevice device, String message, int errorCode) {
        // The error code is logged in hex together with its GattError description, then passed
        // through unchanged to the callbacks.
        Logger.e("Error (0x" + Integer.toHexString(errorCode) + "): " + GattError.parse(errorCode));
        mCallbacks.onError(device, message, errorCode);
    }

    public void close() {
        synchronized (mLock) {
            // A pending discovery or reconnect is dropped with the link.
            mHandler.removeCallbacksAndMessages(null);
            if (mBluetoothGatt != null) {
                Logger.d("gatt.close()");
                // Refreshing before close makes the next connection discover services again
                // instead of reusing a cached table.
                refreshService(mBluetoothGatt);
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            mConnected = false;
            mConnectionState = BluetoothGatt.STATE_DISCONNECTED;
            // Resetting these makes the next connect start from scratch rather than reuse the old
            // device or callback.
            mGattCallback = null;
            mBluetoothDevice = null;
        }
    }

    // Clears the cached GATT services through the hidden BluetoothGatt.refresh() method
    private void refreshService(BluetoothGatt gatt) {
        if (gatt == null) return;
        try {
            Logger.d("refreshService()");
            // The hidden method is looked up by reflection; any failure, including its absence, is
            // caught and logged so close still proceeds.
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            refresh.invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes packets in order, blocking the calling thread 200 ms between them, so three packets
     * block about 400 ms. Android GATT accepts one outstanding operation at a time and
     * writeCharacteristic returns false while one is pending, so the pause spaces the writes
     * apart.
     */
    public void onSendCommandHolder(@NonNull BHCommandHolder holder) {
        int len = holder.packets.size();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final byte[] packet = holder.packets.get(i);
            // With no RX characteristic or GATT client (not connected, closed or unsupported
            // device), packets are dropped without a callback, though the pauses between them
            // still happen. Both are read once, as a drop may clear them on another thread.
            final BluetoothGattCharacteristic rx = mRXCharacteristic;
            final BluetoothGatt gatt = mBluetoothGatt;
            if (rx != null && gatt != null) {
                rx.setValue(packet);
                if (gatt.writeCharacteristic(rx)) {
                    Logger.i("%s 指令发送成功：%s", CommandName.parseCMDName(holder), StringUtils.bytesToHexString(packet));
                } else {
                    Logger.e("%s 指令发送失败：%s", CommandName.parseCMDName(holder), StringUtils.bytesToHexString(packet));
                }
            }
        }
    }

    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra is read as STATE_OFF.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            Logger.d("[Broadcast] Action received: " + BluetoothAdapter.ACTION_STATE_CHANGED + ", state changed to " + state2String(state));

            switch (state) {

                case BluetoothAdapter.STATE_OFF:
                    // Marking the drop as intentional makes notifyDisconnected close without
                    // scheduling a reconnect while the adapter is off. With no device (closed or
                    // never connected) there is no drop to report.
                    mUserDisconnected = true;
                    if (mBluetoothDevice != null) notifyDisconnected(mBluetoothDevice);
                    mCallbacks.onBluetoothDisabled();
                    break;
                case BluetoothAdapter.STATE_ON:
                    // Adapter on only notifies the callbacks; no reconnect is started here.
                    mCallbacks.onBluetoothEnabled();
                    break;
            }
        }

        private String state2String(final int state) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    return "OFF";
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return "TURNING OFF";
                case BluetoothAdapter.STATE_ON:
                    return "ON";
                case BluetoothAdapter.STATE_TURNING_ON:
                    return "TURNING ON";
                default:
                    return "UNKNOWN (" + state + ")";
            }
        }
    };

    public class BleManagerGattCallback extends BluetoothGattCallback {

        private boolean isCCCD(BluetoothGattDescriptor descriptor) {
            if (descriptor == null)
                return false;

            return CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.equals(descriptor.getUuid());
        }

        /**
         * Besides answering, this stores the found characteristics in the outer fields. Support
         * requires both characteristics and an RX that accepts writes with or without response.
         */
        private boolean isRequiredServiceSupoorted(BluetoothGatt gatt) {
            BluetoothGattService uartService = gatt.getService(UART_SERVICE_UUID);
            if (uartService != null) {
                mRXCharacteristic = uartService.getCharacteristic(UART_RX_CHARACTERISTIC_UUID);
                mTXCharacteristic = uartService.getCharacteristic(UART_TX_CHARACTERISTIC_UUID);
            }

            boolean writeRequest = false;
            boolean writeCommand = false;
            if (mRXCharacteristic != null) {
                int rxProperties = mRXCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
            }

            return mRXCharacteristic != null && mTXCharacteristic != null && (writeRequest || writeCommand);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.d("[mGattCallback] onConnectionStateChange with status: " + status + "and newstate: " + newState + " (" + stateToString(newState) + ")");
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.i("Connected to" + gatt.getDevice().getName() + " (" + gatt.getDevice().getAddress() + ")");
                onDeviceConnected(gatt);

                boolean isBonded = gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
                // Bonded devices wait 1600 ms before discovery; others post with a 0 ms delay, so
                // discovery still runs on the Handler's thread rather than inside this callback.
                final int serviceDiscoveryDelay = isBonded ? 1600 : 0;
                if (serviceDiscoveryDelay > 0)
                    Logger.d("[mGattCallback] wait(" + serviceDiscoveryDelay + ")");


                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i("Attempting to discovering services...");
                        gatt.discoverServices();
                    }
                }, serviceDiscoveryDelay);
            } else {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    if (status != BluetoothGatt.GATT_SUCCESS)
                        Log.w(TAG, "BluetoothGatt 连接失败 Error: (0x" + Integer.toHexString(status) + "): " + GattError.parseConnectionError(status));

                    // mConnected is read before notifyDisconnected clears it. A drop of an
                    // established link, or any clean disconnect, returns quietly; a failed attempt
                    // that never connected (for example status 133) falls through to onError.
                    boolean isConnected = mConnected;
                    notifyDisconnected(gatt.getDevice());
                    if (isConnected || status == BluetoothGatt.GATT_SUCCESS)
                        return;
                }

                // Also reached for failure statuses with states other than disconnected.
                Logger.e("[mGattCallback] Error: (0x" + Integer.toHexString(status) + "): " + GattError.parseConnectionError(status));
                onError(gatt.getDevice(), "Error on connection state changed.", status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.i("Services Discovered");
                if (isRequiredServiceSupoorted(gatt)) {
                    Logger.i("The UART_SERVICE found");
                    onUartServiceFound(gatt);
                } else {
                    Logger.w("The UART_SERVICE found. Device is not supported.");
                    onDeviceNotSupported(gatt);
                }
            } else {
                Logger.e("onServicesDiscovered error: " + status);
                // Failed discovery is only reported; the link stays open and no retry is made.
                onError(gatt.getDevice(), "Error on discovering services.", status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A change counts as a notification unless the CCCD holds exactly two bytes whose
            // first is not 1: a value of {0x02, 0x00} means indication, and a missing descriptor
            // or value means notification. Both paths end in onDataReceived.
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            boolean isNotification = cccd == null
                    || cccd.getValue() == null
                    || cccd.getValue().length != 2
                    || cccd.getValue()[0] == 1;
            if (isNotification) {
                onCharacteristicNotified(gatt, characteristic);
            } else { // isIndication
                onCharacteristicIndicated(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d("Data written to descr. " + descriptor.getUuid() + ", value: " + ParserUtils.parse(descriptor));

                if (isCCCD(descriptor)) {
                    final byte[] value = descriptor.getValue();
                    // CCCD values are two little-endian bytes, so only values whose high byte is 0
                    // are decoded for the log.
                    if (value != null && value.length == 2 && value[1] == 0) {
                        switch (value[0]) {
                            case 0x00:
                                Logger.i("Notifications and indications disabled.");
                                break;
                            case 0x01:
                                Logger.i("Notifications enabled.");
                                break;
                            case 0x02:
                                Logger.i("Indications enabled.");
                                break;
                        }
                    }
                }

                // Called after every successful descriptor write, not only CCCD writes, and
                // regardless of whether notifications were enabled or disabled.
                onCCCDDescriptorWrite(gatt);
            } else {
                onError(gatt.getDevice(), "Error on writting descriptor.", status);
            }
        }

        private String stateToString(final int state) {
            // Any state not listed, including unknown values, is shown as DISCONNECTED.
            String stateName = "DISCONNECTED";
            switch (state) {
                case BluetoothGatt.STATE_CONNECTED:
                    stateName = "CONNECTED";
                    break;
                case BluetoothGatt.STATE_CONNECTING:
                    stateName = "CONNECTING";
                    break;
                case BluetoothGatt.STATE_DISCONNECTING:
                    stateName = "DISCONNECTING";
                    break;
            }
            return stateName;
        }
    }
}
