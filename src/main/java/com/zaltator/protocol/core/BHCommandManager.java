/*
 * Sends commands to a BLE device one at a time through a BleProfileService, and sorts incoming
 * packets into command replies and pushed notifications. addCommand queues a BHCommandHolder and
 * calls nextCommand. When the manager is idle, nextCommand takes the head of the queue and passes
 * it through onCMDRequest, onCMDSending and onCMDSendFinished. A matching reply from
 * onDataReceived ends the command in onCMDCompleted, and a timeout ends it in onCMDTimeOut; both
 * clear the busy flag and start the next command. Every packet begins with a four-byte header of
 * main tag, sub tag, option and content size. Notifications that span several packets are
 * reassembled before they reach the registered IBHNotifyIndication.
 */
package com.zaltator.protocol.core;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.IBHNotifyIndication;
import com.zaltator.protocol.util.CommandName;
import com.zaltator.protocol.util.StringUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * <p>蓝牙通讯协议指令管理类</p>
 */
public class BHCommandManager {

    @IntDef(flag = true, value = {
        REQUESTRESULT_SUCCESS, REQUESTRESULT_FAIL_NOTCONNECTED, REQUESTRESULT_FAIL_SYNCING, REQUESTRESULT_FAIL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestResult {
    }

    /**
     * These are addCommand's return codes. SUCCESS means the command was queued, not that the
     * device has answered.
     */
    public final static int REQUESTRESULT_SUCCESS = 0;
    public final static int REQUESTRESULT_FAIL_NOTCONNECTED = 1;
    public final static int REQUESTRESULT_FAIL_SYNCING = 2;
    public final static int REQUESTRESULT_FAIL = 3;

    @IntDef(flag = true, value = {
        COMMAND_FLAG_NORMAL, COMMAND_FLAG_FIRST, COMMAND_FLAG_CLEAR, COMMAND_FLAG_SYNCCHECK
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface BHCommandEnqueueFlag {
    }

    /**
     * 在队列尾部添加
     */
    public final static int COMMAND_FLAG_NORMAL = 0;
    /**
     * 在队列头部添加
     */
    public final static int COMMAND_FLAG_FIRST = 1;
    /**
     * 清空队列并添加
     */
    public final static int COMMAND_FLAG_CLEAR = 2;
    /**
     * 在队列尾部添加 增加当前是否正在syncing的判断
     */
    public final static int COMMAND_FLAG_SYNCCHECK = 3;

    /**
     * Holds the pending commands in send order. Index 0 is the next one taken by poll, which is
     * why COMMAND_FLAG_FIRST inserts there.
     */
    private final ArrayList<BHCommandHolder> mCommandQueue;
    private BleProfileService mUartService;
    /**
     * Set when nextCommand takes a command, and cleared by onCMDCompleted, onCMDTimeOut or clear.
     * While it is set, nextCommand sends nothing, so commands go out one at a time.
     */
    private boolean isBusy = false;

    /**
     * The command whose reply is awaited. onDataReceived compares incoming tags with it, and
     * onCMDReceiving fills its buffer.
     */
    private BHCommandHolder mExecutingCommandHolder;

    private final Object mLock = new Object();

    /**
     * Collects notification content across packets. It is null between notifications.
     */
    private ByteBuffer mNotifyIndicationBuffer = null;
    /**
     * The listener is held weakly, so this class does not keep it alive. The caller must keep its
     * own reference.
     */
    private WeakReference<IBHNotifyIndication> mNotifyIndication = null;

    public BHCommandManager(BleProfileService service) {
        mUartService = service;
        mCommandQueue = new ArrayList<>();
    }

    /**
     * mUartService is null after this, so addCommand cannot be used again on this manager.
     */
    public void close() {
        clear();
        mUartService = null;
    }

    public void clear() {
        synchronized (mLock) {
            mCommandQueue.clear();
            isBusy = false;
            // The command in flight gets a timeout callback instead of being dropped silently, so
            // its holder still sees an end.
            if (mExecutingCommandHolder != null) {
                mExecutingCommandHolder.onCommandTimeOut();
                mExecutingCommandHolder = null;
            }
        }
    }

    public boolean isBusy() {
        return isBusy;
    }

    public void setNotifyIndication(IBHNotifyIndication notifyIndication) {
        mNotifyIndication = new WeakReference<>(notifyIndication);
    }

    /**
     * 将命令添加到队列
     *
     * @param flag          命令添加的方式
     * @param commandHolder 包含一条命令的基本数据
     */
    public int addCommand(@BHCommandEnqueueFlag int flag, @NonNull BHCommandHolder commandHolder) {
        // The check runs before the lock is taken. When the device is not connected, nothing is
        // queued.
        if (!mUartService.isConnected()) {
            return REQUESTRESULT_FAIL_NOTCONNECTED;
        }
        synchronized (mLock) {
            switch (flag) {
            case COMMAND_FLAG_FIRST:
                mCommandQueue.add(0, commandHolder);
                break;
            case COMMAND_FLAG_NORMAL:
                mCommandQueue.add(commandHolder);
                break;
            case COMMAND_FLAG_CLEAR:
                mCommandQueue.clear();
                mCommandQueue.add(commandHolder);
                break;
            case COMMAND_FLAG_SYNCCHECK:
                // Only this flag is refused during a sync. The other flags queue even while data
                // is syncing.
                if (mUartService.isSyncingData()) {
                    return REQUESTRESULT_FAIL_SYNCING;
                }
                mCommandQueue.add(commandHolder);
                break;
            }
            // If the manager is idle, the new command is sent at once. Otherwise it waits until
            // the current command ends.
            nextCommand();
        }
        return REQUESTRESULT_SUCCESS;
    }

    private BHCommandHolder poll() {
        synchronized (mCommandQueue) {
            // An empty queue yields null, which nextCommand treats as nothing to send.
            if (mCommandQueue.size() <= 0) {
                Logger.d("The command queue is empty.");
                return null;
            }
            return mCommandQueue.remove(0);
        }
    }

    /**
     * 取出队列中的第一条命令作为下一次执行的命令
     */
    public void nextCommand() {
        synchronized (mLock) {
            BHCommandHolder sendingCommandHolder;
            if (isBusy) {
                Logger.d("The command queue is busy.");
                return;
            }
            sendingCommandHolder = poll();
            if (sendingCommandHolder == null) {
                return;
            }
            // The flag is set before sending, so any nextCommand call made while this command is
            // outstanding returns without sending.
            isBusy = true;
            onCMDRequest(sendingCommandHolder);
        }
    }

    /**
     * 将要执行一条命令时的回调函数
     */
    public void onCMDRequest(BHCommandHolder commandHolder) {
        synchronized (mLock) {
            // The send and its send-finished handling run before the holder is recorded. Both
            // steps hold mLock, so an onCMDCompleted or onCMDTimeOut call from another thread
            // waits for the lock and finds the holder already set.
            onCMDSending(commandHolder);
            mExecutingCommandHolder = commandHolder;
        }
    }

    /**
     * 把命令写入发送给设备
     */
    public void onCMDSending(@NonNull BHCommandHolder commandHolder) {
        synchronized (mLock) {
            mUartService.onCommandSend(commandHolder);
            // Sending counts as finished as soon as onCommandSend returns.
            onCMDSendFinished(commandHolder);
        }
    }

    /**
     * 命令已发送完成
     */
    public void onCMDSendFinished(BHCommandHolder commandHolder) {
        synchronized (mLock) {
            // 此类型命令不等待设备返回，2秒后直接按完成处理
            if (commandHolder.type == 4353) {
                // Because of the finally block, the completion with result 0 runs even if the
                // sleep is interrupted, but only while this command is still the one in flight.
                // No timeout runnable is handed to the holder for this type.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            synchronized (mLock) {
                                if (mExecutingCommandHolder == commandHolder) onCMDCompleted(BHCommands.CMD_RESULT_SUCCESS);
                            }
                        }
                    }
                }).start();
                return;
            }
            // Hands the holder the timeout runnable built below. It ends the command through
            // onCMDTimeOut unless its thread is interrupted first.
            commandHolder.onCommandSended(getTimeOutRunnable());
        }
    }

    /**
     * received a packet of data from the device
     */
    public void onDataReceived(byte[] dataBuffer) {
        if (isEmptyBytes(dataBuffer)) {
            Logger.e("The received data is empty.");
            return;
        }
        if (!isValidPacket(dataBuffer)) {
            Logger.e("The received data is malformed.");
            return;
        }
        // The holder is read and handled under mLock, so a reply that arrives while the command
        // is still being sent waits until its holder is recorded, and no other thread ends the
        // command between the tag match test and onCMDReceiving.
        synchronized (mLock) {
            BHCommandHolder executingCommandHolder = mExecutingCommandHolder;
            if (executingCommandHolder != null) {
                // Only the first two header bytes are compared. A reply whose tags differ from the
                // pending command is handled as a notification instead of being discarded.
                if (executingCommandHolder.isMatchForCMD(dataBuffer[0], dataBuffer[1])) {
                    onCMDReceiving(dataBuffer);
                } else {
                    Logger.e("onCMDReceiving: 手环返回数据与当前请求指令不符。");
                    onNotify(dataBuffer);
                }
            } else {
                onNotify(dataBuffer);
            }
        }
    }

    /**
     * received a packet of data from the device
     * 命令操作接收到数据
     */
    public void onCMDReceiving(@NonNull byte[] dataBuffer) {
        // The check is repeated because this public method can be called directly, not only from
        // onDataReceived.
        if (!isValidPacket(dataBuffer)) {
            Logger.e("The received data is malformed.");
            return;
        }
        synchronized (mLock) {
            byte result = BHCommands.CMD_RESULT_SUCCESS;
            byte mainTag = dataBuffer[0], subTag = dataBuffer[1], option = dataBuffer[2], contentSize = dataBuffer[3];
            boolean packetSendFinished = BHCommands.isLastPacket(option);
            if (BHCommands.isFirstPacket(option)) {
                Logger.logObject(
                    CommandName.cmdToString(mainTag, subTag) + " 接收数据 First Packet：",
                    StringUtils.bytesToHexString(dataBuffer));
            }
            if (BHCommands.isReadCMD(mainTag)) { // 读命令
                // A read reply with exactly two content bytes is a status pair. Status 0 means
                // success, and the second byte is the single data byte: content 00 05 stores 0x05
                // with result 0. Any other status reports the second byte as the error: content 01
                // 07 stores nothing and gives result 0x07.
                if (contentSize == 2) {
                    if (dataBuffer[4] == 0) {
                        mExecutingCommandHolder.initializeByteBuffer();
                        mExecutingCommandHolder.getByteBuffer().put(dataBuffer[5]);
                    } else { // 发生错误
                        result = dataBuffer[5];
                    }
                } else {
                    // Any other read reply adds only its content bytes, taken after the four-byte
                    // header, to the holder's buffer. Multi-packet replies build up there until
                    // the last packet arrives.
                    mExecutingCommandHolder.putToBuffer(dataBuffer, BHCommands.PACKET_HEADER_LEN, contentSize);
                }
            } else {
                // Non-read replies carry their result in the first content byte. A packet with no
                // content byte is ignored, and the command stays pending.
                if (dataBuffer.length <= BHCommands.PACKET_HEADER_LEN) {
                    Logger.e("The received data is malformed.");
                    return;
                }
                result = dataBuffer[4];
            }
            if (packetSendFinished) {
                // A single-packet reply is both first and last and was already logged above, so it
                // is not logged twice.
                if (!BHCommands.isFirstPacket(option)) {
                    Logger.logObject(
                        CommandName.cmdToString(mainTag, subTag) + "接收数据Last Packet：",
                        StringUtils.bytesToHexString(dataBuffer));
                }
                onCMDCompleted(result);
            }
        }
    }

    /**
     * 命令执行完成，回调结果并执行下一条命令
     */
    public void onCMDCompleted(byte result) {
        synchronized (mLock) {
            if (mExecutingCommandHolder != null) {
                // The holder receives the result before it is cleared. The result is 0 for the
                // delayed completion and for successful status-pair reads; otherwise it is the
                // byte taken from the reply.
                mExecutingCommandHolder.onCommandFinish(result);
                mExecutingCommandHolder = null;
            }
            // isBusy must be cleared before nextCommand, which returns immediately while the flag
            // is set.
            isBusy = false;
            nextCommand();
        }
    }

    public void onCMDTimeOut() {
        synchronized (mLock) {
            // This does the same bookkeeping as onCMDCompleted but reports a timeout instead of a
            // result, then moves on to the next queued command.
            if (mExecutingCommandHolder != null) {
                mExecutingCommandHolder.onCommandTimeOut();
                mExecutingCommandHolder = null;
            }
            isBusy = false;
            nextCommand();
        }
    }

    /**
     * 接收推送消息数据
     */
    protected void onNotify(byte[] dataBuffer) {
        Logger.logObject("推送数据：", StringUtils.bytesToHexString(dataBuffer));
        if (!isValidPacket(dataBuffer)) {
            Logger.e("The received data is malformed.");
            return;
        }
        synchronized (mLock) {
            IBHNotifyIndication indication;
            // If no listener is registered, or it has been collected, the packet is discarded
            // without touching the reassembly buffer.
            if (mNotifyIndication != null) {
                indication = mNotifyIndication.get();
                if (indication == null) {
                    Logger.w("IBHNotifyIndication is null.");
                    return;
                }
            } else {
                return;
            }
            byte mainTag = dataBuffer[0];
            byte subTag = dataBuffer[1];
            byte option = dataBuffer[2];
            byte contentSize = dataBuffer[3];
            boolean packetSendFinished = BHCommands.isLastPacket(option);
            if (BHCommands.isFirstPacket(option)) {
                // A first packet always starts a fresh 256-byte buffer and discards any unfinished
                // notification.
                mNotifyIndicationBuffer = null;
                mNotifyIndicationBuffer = ByteBuffer.allocate(0x100);
            }
            // A continuation packet with no buffer is ignored. This happens when its first packet
            // was never seen or the notification was already dropped.
            if (mNotifyIndicationBuffer == null) {
                return;
            }
            // If the total content would exceed 256 bytes, the whole notification is dropped. For
            // example, after 250 bytes have arrived, a packet with 10 content bytes does not fit
            // in the remaining 6.
            if (mNotifyIndicationBuffer.remaining() < contentSize) {
                Logger.e("The notify data exceeds the buffer size.");
                mNotifyIndicationBuffer = null;
                return;
            }
            mNotifyIndicationBuffer.put(dataBuffer, BHCommands.PACKET_HEADER_LEN, contentSize);
            if (packetSendFinished) {
                // flip sets the limit to the number of bytes written, so bufferContent holds
                // exactly the reassembled content. The tags passed on are those of the last
                // packet.
                mNotifyIndicationBuffer.flip();
                byte[] bufferContent = new byte[mNotifyIndicationBuffer.limit()];
                mNotifyIndicationBuffer.get(bufferContent);
                BHMessage message = new BHMessage();
                message.arg1 = mainTag;
                message.arg2 = subTag;
                message.obj = bufferContent;
                indication.onNotifyDataReceived(message);
                mNotifyIndicationBuffer.clear();
                // The buffer is reset to null, so a later continuation packet without a new first
                // packet is ignored.
                mNotifyIndicationBuffer = null;
            }
        }
    }

    private boolean isEmptyBytes(byte[] dataBuffer) {
        if (dataBuffer == null) {
            return true;
        }
        // True for null or zero length.
        return dataBuffer.length > 0 ? false : true;
    }

    private boolean isValidPacket(byte[] dataBuffer) {
        if (dataBuffer == null || dataBuffer.length < BHCommands.PACKET_HEADER_LEN) {
            return false;
        }
        // The size byte is signed, so values 0x80 to 0xFF read as negative and are rejected. For
        // example, a 6-byte packet is valid with size 2 (4 + 2 = 6) but invalid with size 3.
        int contentSize = dataBuffer[3];
        return contentSize >= 0 && BHCommands.PACKET_HEADER_LEN + contentSize <= dataBuffer.length;
    }

    /**
     * 超时任务，20秒没有返回结果则按超时处理，并执行下一条命令
     */
    private Runnable getTimeOutRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20 * 1000);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag lets the check below skip onCMDTimeOut.
                    // Interrupting the thread running this runnable is what cancels the timeout.
                    Thread.currentThread().interrupt();
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                onCMDTimeOut();
            }
        };
    }
}
