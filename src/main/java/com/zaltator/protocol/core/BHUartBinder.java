/*
 * Keeps one process-wide binder that ties the main activity's lifecycle to a BLE UART service of
 * type BHUartService and turns each watch request into a queued command. When the main activity is
 * created, the recorded bonded device is restored. Later connection checks use that recorded
 * address to reconnect when no link is up. Each request method builds a command with
 * BHCommandsFactory, passing the caller's callback, and hands it to addCommand with a flag from
 * BHCommandManager, returning the int that addCommand gives back.
 */
package com.zaltator.protocol.core;

import android.content.Context;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.ICommandCallback;

public class BHUartBinder extends UartBindingManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static BHUartBinder ourInstance;

    private final BHBondDeviceManager mBondDeviceManager = new BHBondDeviceManager();

    /**
     * Private so that instances come only from getInstance.
     */
    private BHUartBinder(){
        super();
    }

    public static BHUartBinder getInstance(){
        if(ourInstance == null){
            ourInstance = new BHUartBinder();
        }
        return ourInstance;
    }

    @Override
    public void onMainActivityCreated(Context context) {
        super.onMainActivityCreated(context);
        // Restores the recorded device through the context after the superclass has handled
        // creation; checkUartConnection later reads the address from this manager.
        mBondDeviceManager.resumeRecordDevice(context);
    }

    @Override
    public void onMainActivityStart(Context context) {
        super.onMainActivityStart(context);
    }

    @Override
    public void onMainActivityStop(Context context) {
        super.onMainActivityStop(context);
    }

    @Override
    public void onMainActivityDestroy(Context context) {
        super.onMainActivityDestroy(context);
    }

    @Override
    protected Class<? extends BleProfileService> getBindServiceClazz() {
        return BHUartService.class;// 数据通信的服务
    }


    @Override
    protected void initializeUartService(IBinder service) {
        // The binder must be the BHUartLocalBinder returned by BHUartService.onBind; any other
        // IBinder makes this cast throw ClassCastException.
        mUartService = ((BHUartService.BHUartLocalBinder) service).getService();
    }

    @Override
    protected void checkUartConnection() {
        // The superclass check runs first. Then, only when no link is up, the recorded address
        // drives a reconnect; with a null address nothing is dialed and only a debug line is
        // logged.
        super.checkUartConnection();

        // 检查是否已经连接，没有连接就发起连接，已经记录的用户设备
        if (isConnected()){

        }else {
            String address = mBondDeviceManager.getRecordDeviceAddress();
            // 未绑定就不发起连接
            if (address == null){
                Logger.d("没有发现已记录的设备。");
            }else {

                connect(mBondDeviceManager.getRecordDeviceAddress());// 使用已绑定的设备发起连接
            }
        }
    }

    @NonNull
    public BHBondDeviceManager getBondDeviceManager() {
        return mBondDeviceManager;
    }

    /***
     * 所有向手表发送消息的方法
     */

    int readDeviceTime(ICommandCallback callback){
        // Reads are queued with COMMAND_FLAG_NORMAL, while the matching writes below use
        // COMMAND_FLAG_FIRST; each method returns addCommand's int unchanged.
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadDateCMD(callback));
    }

    int writeDeviceTime(byte[] date, ICommandCallback callback){
        // The date bytes go to the factory as given, and the factory decides their layout.
        return addCommand(BHCommandManager.COMMAND_FLAG_FIRST, BHCommandsFactory.createWriteDateCMD(date, callback));
    }

    // 闹钟信息
    int readAlarmsInfo(ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadAlarmCMD(callback));
    }
    int writeAlarmsInfo(byte[] data, ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_FIRST, BHCommandsFactory.createWriteAlarmCMD(data, callback));
    }
    // 用户信息
    int readUserInfo(ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadUserInfoCMD(callback));
    }
    int writeUserInfo(byte[] data, ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_FIRST, BHCommandsFactory.createWriteUserInfoCMD(data, callback));
    }

    // 设备固件信息
    int readDeviceInfo(ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadDeviceInfoCMD(callback));
    }

    // 数据记录日期
    int readFlashRecordDate(ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadRecordDateCMD(callback));
    }

    // 运动总数据
    int readSportTotalInfo(byte date, ICommandCallback callback){
        // The date byte is passed straight to the factory; the walk, heart and sleep reads below
        // follow the same form.
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadSportTotalInfoCMD(date, callback));
    }
    // 运动步数数据
    int readSportWalkInfo(byte date, ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadSportWalkInfoCMD(date, callback));
    }
    // 心率数据
    int readSportHeartInfo(byte date, ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadSportHeartInfoCMD(date, callback));
    }
    // 睡眠数据
    int readSportSleepInfo(byte date, ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadSportSleepInfoCMD(date, callback));
    }
    // 锻炼数据
    int readExerciseInfo(byte type, ICommandCallback callback){
        // The type byte is passed to the factory unchanged.
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadExerciseInfoCMD(type, callback));
    }

    // 解绑
    int unbondDevice(ICommandCallback callback){
        // The only command in this class queued with COMMAND_FLAG_CLEAR.
        return addCommand(BHCommandManager.COMMAND_FLAG_CLEAR, BHCommandsFactory.createUnbondDeviceCMD(callback));
    }

    /**
     * OTA升级
     */
    public int openDFU(ICommandCallback callback){
        // Public, unlike the reads and writes above, which are package-private and so reachable
        // only from com.zaltator.protocol.core.
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.craeteOpenDFUCMD(callback));
    }

    /**
     * @param data 手机的来电信息
     */
    public int sendCallNotification(byte[] data, ICommandCallback callback){
        // BHUartService's notification receiver uses the same builder but passes a null callback.
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createCallingNotifyCMD(data, callback));
    }
    public int sendMessageNotification(byte[] data, ICommandCallback callback){
        return addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createMessageNotifyCMD(data, callback));
    }
}
