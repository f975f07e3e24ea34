/*
 * Runs as the bound background BLE service that sends commands to the watch and forwards phone
 * call and message broadcasts to it. After notifications are enabled on the device, it queues a
 * connect command, and that command's reply decides whether the device is reported as ready or as
 * not supported. Between onCreate and onDestroy it listens through the local broadcast manager for
 * the BHNotifyService call and SMS actions. It forwards each payload as a notification command
 * that has no callback.
 */
package com.zaltator.protocol.core;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.ICommandCallback;

/**
 * Description:
 *      如果需要和手表通信，需要像启动UartService一样，此服务是后台服务来协调各个界面向手表发起消息指令，
 *      和接收手表发来的消息。
 */

public class BHUartService extends BleProfileService {
    private static final String TAG = "BHUartService";


    /**
     * Lets a client in the same process reach this service instance directly;
     * BHUartBinder.initializeUartService casts the bound IBinder to this type.
     */
    public class BHUartLocalBinder extends LocalBinder{
        public BHUartService getService(){
            return BHUartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // 获取绑定的service对象,即调用LocalService实例
        return new BHUartLocalBinder();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // register the notfiy receiver: local broadcasts only, so no other app can send to the band
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotifyBroadcastReceiver, BHNotifyService.getNotifyIntentfilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the registration in onCreate; without it the receiver would stay registered with
        // the LocalBroadcastManager after the service is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotifyBroadcastReceiver);
    }

    @Override
    public void onNotificationEnabled(BluetoothDevice device) {
        super.onNotificationEnabled(device);

        // 在这个地方可以添加1个向设备发送密码校验值的方法
        bindAppOSType();
    }

    // 在此地方发送或者执行某些命令
    protected void bindAppOSType(){
        addCommand(BHCommandManager.COMMAND_FLAG_FIRST, BHCommandsFactory.createConnectCMD(bindAappCallback));
    }

    /**
     * 根据连接方式匹配结果，通知设备就绪或不支持
     */
    private void bindAppResult(boolean isSuccess){
        if (isSuccess){
            // Both outcomes report through the superclass with its mBluetoothDevice field.
            onDeviceReady(mBluetoothDevice);
        }else {
            onDeviceNotSupported(mBluetoothDevice);
        }
    }

    private ICommandCallback bindAappCallback = new ICommandCallback() {
        @Override
        public void onCommandCallBack(BHMessage message) {
            // Only a reply with what equal to 1 is acted on, and any other value leaves the device
            // with neither outcome. arg3 is narrowed to a byte, so a low byte of 0 leads to
            // onDeviceReady, and any other value, such as 2, leads to onDeviceNotSupported.
            int cmd = message.what;
            byte status = (byte)message.arg3;
            if (cmd == 1){
                if (status == 0){
                    Logger.d("onCommandCallBack: 连接方式匹配成功");
                    bindAppResult(true);
                }else {
                    Logger.d("onCommandCallBack: 连接方式匹配失败");
                    bindAppResult(false);
                }
            }

        }
    };

    // 广播接收者，接收手机来电和消息，手机收到通知就发送一个广播告知bithealthSDK
    private BroadcastReceiver mNotifyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload is read before the action is checked. A missing extra is forwarded as
            // null, and the switch ignores any action other than call or SMS.
            final byte[] toSend = intent.getByteArrayExtra(BHNotifyService.EXTRA_TOSEND);
            String action = intent.getAction();
            switch (action){
                case BHNotifyService.ACTION_NOTIFYCATION_CALL:
                    addCommand(BHCommandManager.COMMAND_FLAG_NORMAL,
                            BHCommandsFactory.createCallingNotifyCMD(toSend, null));
                    break;
                case BHNotifyService.ACTION_NOTIFYCATION_SMS:
                    addCommand(BHCommandManager.COMMAND_FLAG_NORMAL,
                            BHCommandsFactory.createMessageNotifyCMD(toSend, null));
                    break;
            }
        }
    };
}
