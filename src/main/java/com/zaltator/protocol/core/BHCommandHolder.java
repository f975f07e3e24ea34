/*
 * Carries one command through its life. The factory methods record its type, id, operation,
 * packets and callback. Reply bytes are appended to a growable buffer as they arrive, and a timer
 * thread starts when the command is sent. Then onCommandFinish or onCommandTimeOut stops the timer
 * and hands one BHMessage to the callback. isMatchForCMD ties an incoming reply to its holder by
 * the type and id given at creation.
 */
package com.zaltator.protocol.core;

import com.zaltator.protocol.core.interfaces.ICommandCallback;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One command: its packets, the reply gathered for it, its timer and its callback.
 */
public class BHCommandHolder {
    private static final int REPLY_BUFFER_SIZE = 2048;

    /** 4353: no reply is awaited, the command ends by itself after 2 s. */
    public int type;
    public List<byte[]> packets;

    private byte cmdType;
    private byte cmdId;
    private int operation;
    private ICommandCallback callback;
    private ByteBuffer byteBuffer;
    private Thread timerThread;

    /**
     * Wraps the single packet in a one-element list and passes it to the list form.
     */
    public static BHCommandHolder create(byte cmdType, byte cmdId, int operation, byte[] packet, ICommandCallback callback) {
        List<byte[]> packets = new ArrayList<>();
        packets.add(packet);
        return create(cmdType, cmdId, operation, packets, callback);
    }

    public static BHCommandHolder create(byte cmdType, byte cmdId, int operation, List<byte[]> packets, ICommandCallback callback) {
        BHCommandHolder holder = new BHCommandHolder();
        holder.cmdType = cmdType;
        holder.cmdId = cmdId;
        holder.operation = operation;
        holder.packets = packets;
        holder.callback = callback;
        return holder;
    }

    /**
     * Compares both bytes with the type and id the holder was created with.
     */
    public boolean isMatchForCMD(byte cmdType, byte cmdId) {
        return this.cmdType == cmdType && this.cmdId == cmdId;
    }

    public void initializeByteBuffer() {
        byteBuffer = ByteBuffer.allocate(REPLY_BUFFER_SIZE);
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    /**
     * Appends reply bytes and creates the buffer on first use. When fewer than length bytes
     * remain, it moves to a buffer of twice the capacity plus length: with capacity 2048, 100
     * bytes free and 300 incoming, the new buffer holds 4396.
     */
    public void putToBuffer(byte[] src, int offset, int length) {
        if (byteBuffer == null) {
            initializeByteBuffer();
        }
        if (byteBuffer.remaining() < length) {
            ByteBuffer larger = ByteBuffer.allocate(byteBuffer.capacity() * 2 + length);
            // flip makes the bytes written so far readable, so put copies exactly those and the
            // new buffer continues right after them.
            byteBuffer.flip();
            larger.put(byteBuffer);
            byteBuffer = larger;
        }
        byteBuffer.put(src, offset, length);
    }

    /** Starts the timer: the runnable ends the command unless the thread is interrupted first. */
    public synchronized void onCommandSended(Runnable timeOut) {
        timerThread = new Thread(timeOut);
        timerThread.start();
    }

    /**
     * Stops the timer before calling back, then flips the buffer so reply holds exactly the bytes
     * appended. Reply stays null when nothing arrived.
     */
    public void onCommandFinish(byte result) {
        stopTimer();
        byte[] reply = null;
        if (byteBuffer != null) {
            byteBuffer.flip();
            reply = new byte[byteBuffer.limit()];
            byteBuffer.get(reply);
        }
        callBack(result, reply);
    }

    public void onCommandTimeOut() {
        stopTimer();
        // A time-out reports CMD_RESULT_ERROR with no reply, even when part of one was buffered.
        callBack(BHCommands.CMD_RESULT_ERROR, null);
    }

    /**
     * Ends the timer without calling back.
     */
    public void cancel() {
        stopTimer();
    }

    private synchronized void stopTimer() {
        // The timer itself may end the command; it is not interrupted then, since the next
        // command is sent from it.
        if (timerThread != null && timerThread != Thread.currentThread()) {
            timerThread.interrupt();
        }
        timerThread = null;
    }

    private void callBack(byte result, byte[] reply) {
        if (callback != null) {
            callback.onCommandCallBack(new BHMessage(operation, cmdType, cmdId, result, reply));
        }
    }
}
