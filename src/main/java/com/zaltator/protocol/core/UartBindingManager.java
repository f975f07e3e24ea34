/*
 * Keeps an observable connection state for a BLE profile service and ties that bound service to an
 * activity's lifecycle. A subclass names the service class and turns the IBinder into
 * mUartService. onMainActivityCreated registers the broadcast receiver; onMainActivityStart either
 * binds (starting the service first if it is not running) or re-reads the state;
 * onMainActivityDestroy unregisters and unbinds. The state changes only in
 * updateUartConnectionState, which is driven by the binding callback and by service broadcasts,
 * and every update is pushed to observers under VARNAME_CONNECTIONSTATE. Calls that forward to the
 * service do nothing, or return false or REQUESTRESULT_FAIL, while mUartService is null.
 */
package com.zaltator.protocol.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.ProtocolUtils;
import com.zaltator.protocol.core.interfaces.IBHNotifyIndication;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class UartBindingManager  extends JKVObservable {
    private static final String TAG = "UartBindingManager";

    /**
     * 当前手环的连接状态
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BHUartConnectionState {}

    /**
     * These are the values held in mUartConnectionState and sent to observers; the
     * BHUartConnectionState annotation that marks them has SOURCE retention, so it is gone at run
     * time.
     */
    public static final int UART_PROFILE_CONNECTED      = 20;     /*已经连接到手环*/
    public static final int UART_PROFILE_DISCONNECTED   = 21;     /*已经断开连接*/
    public static final int UART_PROFILE_CONNECTING     = 22;     /*连接中*/


    /**
     * 当前蓝牙连接
     */
    protected int mUartConnectionState = UART_PROFILE_DISCONNECTED;

    /**
     * 当前绑定到的Service的对象
     */
    protected BleProfileService mUartService;

    /**
     * Called in onServiceConnected just before checkUartConnection, which dereferences
     * mUartService, so implementations must assign that field here.
     */
    protected abstract void initializeUartService(IBinder service);

    public void onMainActivityCreated(Context context) {
        // Register for UART events
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // This must pair with the unregisterReceiver in onMainActivityDestroy on the same
        // LocalBroadcastManager; broadcasts sent before this call are not received.
        broadcastManager.registerReceiver(mUartStateReceiver, BleProfileService.getUartIntentFilter());
    }

    public void onMainActivityStart(Context context) {
        // When the binding is still live only the state is re-read; otherwise binding completes
        // asynchronously and onServiceConnected does the check.
        if (isBondToUartService()) {
            checkUartConnection();
        } else {
            // Bind to the service
            bindUartService(context);
        }

    }

    public void onMainActivityStop(Context context) { }

    public void onMainActivityDestroy(Context context){
        // Any exception is only printed. Because both steps share one try block, a failure while
        // unregistering skips the unbind.
        try {
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.unregisterReceiver(mUartStateReceiver);

            if (isBondToUartService()) {
                // 如果绑定到了UartService，解除绑定
                context.unbindService(mServiceConnection);
                // A normal unbindService does not trigger onServiceDisconnected, so the reference
                // has to be cleared here.
                mUartService = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected boolean isBondToUartService() {
        // UartService是否绑定
        return mUartService != null;
    }

    protected abstract Class<? extends BleProfileService> getBindServiceClazz();

    private void bindUartService(Context context) {
        Class<? extends BleProfileService> serviceClazz = getBindServiceClazz();
        // If the service is not running it is started first, so it keeps running after this client
        // unbinds. A service that is only bound with BIND_AUTO_CREATE stops once its last client
        // unbinds.
        if (ProtocolUtils.checkServiceRunning(context, BleProfileService.getServiceName(serviceClazz))) {
            Logger.d("%s正在运行，绑定到该服务", serviceClazz.getSimpleName());
            context.bindService(new Intent(context, serviceClazz), mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Logger.d("%s没有运行，先启动服务，然后绑定到该服务", serviceClazz.getSimpleName());
            Intent serviceIntent = new Intent(context, serviceClazz);
            context.startService(serviceIntent);
            context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Requires mUartService to be non-null, which both callers ensure. When already connected, the
     * pending command queue is emptied before CONNECTED is published, so observers that react to
     * the event start from an empty queue.
     */
    protected void checkUartConnection() {
        // 先检查当前的UartService是否已经连接手环
        if (mUartService.isConnected()) {
            // 清空所有Job命令，执行当前最新的指令
            mUartService.clearCommandQueue();

            updateUartConnectionState(UART_PROFILE_CONNECTED);
        } else {
            updateUartConnectionState(UART_PROFILE_DISCONNECTED);
        }

    }

    /**
     * 更新UartService连接状态，并且通知所有的观察者，当前UartService的连接状态发生了变化
     * @param newState 新的连接状态
     */
    private void updateUartConnectionState(@BHUartConnectionState int newState) {
        mUartConnectionState = newState;
        // didSetKVO is called on every update; the new value is not compared with the old one
        // here.
        didSetKVO(VARNAME_CONNECTIONSTATE, mUartConnectionState);
    }

    /**
     * Returns quietly when unbound or when the address is null or empty. Progress is reported
     * later through broadcasts, not through a return value.
     */
    public void connect(String deviceAddress) {
        if (!isBondToUartService()) {
            Logger.d("Not bond to the UartService.");
            return;
        }

        if (TextUtils.isEmpty(deviceAddress)) {
            Logger.d("The deviceAddress is null.");
            return;
        }

        // Start device to device connection
        mUartService.connect(deviceAddress);
    }

    public void disconnect() {
        if (!isBondToUartService()) {
            // 如果没有绑定到UartService，就没有必要进行断开操作。
            return;
        }

        // This uses the cached state, so a service that is still CONNECTING (22) is not asked to
        // disconnect.
        if (isConnected()) {
            mUartService.disconnect();
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        if (isBondToUartService()) {
            mUartService.setAutoConnect(autoConnect);
        }
    }

    /**
     * Returns false when not bound.
     */
    public boolean isSyncingData() {
        if (isBondToUartService()) {
            return mUartService.isSyncingData();
        } else {
            return false;
        }
    }

    public void stopSynchronizeData() {
        // Only empties the service's command queue, and does nothing when unbound.
        if (isBondToUartService()) {
            mUartService.clearCommandQueue();
            Logger.d("Trying to stop synchronize data.");
        }
    }


    public boolean isConnected() {
        // Reads the cached state rather than the service, so it changes only after the next
        // broadcast or check.
        return mUartConnectionState == UART_PROFILE_CONNECTED;
    }

    public @BHUartConnectionState int getUartConnectionState() {
        return mUartConnectionState;
    }

    public void setNotifyListener(IBHNotifyIndication listener) {
        // Ignored while unbound: a listener set before onServiceConnected is not kept and must be
        // set again after binding.
        if (isBondToUartService()) {
            mUartService.setOnNotifyIndication(listener);
        }
    }

    /**
     * 当前手环的连接状态值的Key
     */
    public static final String VARNAME_CONNECTIONSTATE = "VARNAME_CONNECTIONSTATE";

    /**
     * Register the UartService connection state observer.
     * @param observer Used to observe the UartService connection state.
     */
    public void observeConnectionState(JKVObserver observer) {
        // Works whether or not the service is bound, because observers are kept by this object,
        // not by the service.
        addObserverForKey(observer, VARNAME_CONNECTIONSTATE);
    }

    /**
     * Cancel the UartService connection state Observer.
     * @param observer Used to finish observe the UartService connection state.
     */
    public void cancelObserveConnectionState(JKVObserver observer) {
        removeObserver(observer, VARNAME_CONNECTIONSTATE);
    }


    // Manage Service lifecycle
    /**
     * 绑定UartService的ServiceConnection
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.d("与 UartService 服务已绑定：%s", className.getShortClassName());
            // 获取Service的对象
            initializeUartService(service);

            // Reading the state here also reports a device that was already connected before this
            // client bound.
            checkUartConnection();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.e("与 UartService 服务断开：%s", componentName.getShortClassName());
            // Once this is null, isBondToUartService returns false and forwarding calls stop until
            // onMainActivityStart binds again.
            mUartService = null;
        }
    };

    /**
     * 处理UartService发出的连接状态广播
     */
    private BroadcastReceiver mUartStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only CONNECTING, DEVICE_READY and DISCONNECTED change the state. GATT_CONNECTED is
            // only logged because data cannot be exchanged yet, so CONNECTED means the device is
            // ready for data.
            switch (action) {
                case BleProfileService.ACTION_DEVICE_NOT_SUPPORTED: {
                    break;
                }
                case BleProfileService.ACTION_GATT_CONNECTING:
                    updateUartConnectionState(UART_PROFILE_CONNECTING);
                    break;
                case BleProfileService.ACTION_GATT_CONNECTED:
                    Logger.d("onReceive: 手环已连接（但是还无法交换数据）");
                    break;
                case BleProfileService.ACTION_GATT_SERVICES_DISCOVERED: {
                    break;
                }
                case BleProfileService.ACTION_GATT_DEVICE_READY:
                    Logger.d("onReceive: 手环已可以进行数据交换.");
                    updateUartConnectionState(UART_PROFILE_CONNECTED);
                    break;
                case BleProfileService.ACTION_GATT_DISCONNECTED:
                    Logger.d("onReceive: 手环连接断开.");
                    updateUartConnectionState(UART_PROFILE_DISCONNECTED);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * send command
     * @param flag              enqueue flag
     * @param commandHolder     packaged command
     * @return the service's result, or REQUESTRESULT_FAIL when not bound to the service
     */
    public int  addCommand(int flag, BHCommandHolder commandHolder) {
        // Without a bound service the command is not queued and the failure code is returned.
        if (mUartService == null) {
            return BHCommandManager.REQUESTRESULT_FAIL;
        }
        return mUartService.addCommand(flag, commandHolder);
    }

}
