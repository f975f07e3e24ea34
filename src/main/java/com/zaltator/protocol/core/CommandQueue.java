/*
 * Serial command queue that keeps at most one command in flight. addcmd stores a holder and tries
 * to dispatch. nextCommand pops the head and marks the queue busy before handing the command to
 * the delegate. readyNextCommand must be called to release the busy state; it waits
 * PACKET_INTERVAL, marks the queue idle and dispatches the next command. Until then, new commands
 * wait in the list. Every path that dispatches runs under the queue_read monitor.
 */
package com.zaltator.protocol.core;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.ICommandControllerDelegate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class CommandQueue {

    /**
     * Becomes busy on dispatch and goes back to idle through readyNextCommand, reset or
     * cancelAllCmd.
     */
    private int queueState;
    private final ArrayList<BHCommandHolder> queue_read;

    private static final String TAG = "CommandQueue";
    public static final int PACKET_INTERVAL = 100;
    public static final int BH_COMMAND_TIMEOUT = 20 * 1000; // 20s
    public static final int CMD_HANDLE_DELAYED = 100;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {CommandQueueStateIdle, CommandQueueStateBusy, CommandQueueStateUndefined})
    public @interface CommandQueueState {};
    public static final int CommandQueueStateIdle                 = 0;
    public static final int CommandQueueStateBusy                 = 1;
    public static final int CommandQueueStateUndefined            = 2;

    private ICommandControllerDelegate commandControllerDelegate;

    public CommandQueue(ICommandControllerDelegate delegate) {
        queue_read = new ArrayList<>();
        queueState = CommandQueueStateIdle;
        commandControllerDelegate = delegate;
    }

    /**
     * Unlike cancelAllCmd, this drops waiting commands without calling cancel on them.
     */
    public void reset() {
        synchronized (queue_read) {
            queue_read.clear();
            updateQueueState(CommandQueueStateIdle);
        }
    }

    public int size() {
        return queue_read.size();
    }
    public void addcmd(@NonNull final BHCommandHolder holder,
                       boolean addHead,
                       boolean cancelCurrent) {
        synchronized (queue_read) {

            // cancelAllCmd takes the same monitor again, which Java allows because intrinsic locks
            // are reentrant.
            if (cancelCurrent)
                cancelAllCmd();
            // addHead puts the holder in front of the waiting commands but does not preempt one
            // already in flight.
            if (addHead)
                queue_read.add(0, holder);
            else
                queue_read.add(holder);

            nextCommand();
        }
    }

    private void nextCommand() {
        if (queue_read.size() <= 0) {
            Logger.d("Command queue is empty.");
            return;
        }

        if (!isIdle()) {
            Logger.d("Command queue state is busy.");
            return;
        }
        // The dispatched command leaves the list, so a later cancelAllCmd does not call cancel on
        // it.
        BHCommandHolder cmd = queue_read.remove(0);
        updateQueueState(CommandQueueStateBusy);

        // Both callers of nextCommand hold queue_read, so the delegate runs while the lock is
        // held.
        commandControllerDelegate.onCMDRequest(cmd);
    }

    public void readyNextCommand() {

        try {
            // Sleeps the calling thread for PACKET_INTERVAL ms before the next dispatch. The
            // finally block frees the queue even if the sleep is interrupted.
            Thread.sleep(PACKET_INTERVAL);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            synchronized (queue_read) {
                updateQueueState(CommandQueueStateIdle);
                nextCommand();
            }
        }

    }

    public void cancelAllCmd() {
        synchronized (queue_read) {
            Logger.d( "cancelAllCmd");
            for (BHCommandHolder cmd: queue_read) {
                cmd.cancel();
            }
            queue_read.clear();
            updateQueueState(CommandQueueStateIdle);
        }
    }

    public boolean isIdle() {
        return  queueState == CommandQueueStateIdle;
    }

    public void updateQueueState(@CommandQueueState int state) {
        queueState = state;
    }

    public void destroy() {

    }
}
