/*
 * Tests BHCommandManager with a write path that keeps packets instead of sending them
 * (SentPackets) and a callback that collects replies and counts a latch down (Replies). Replies
 * are fed in through packet(), which builds a four-byte header followed by a slice of content. The
 * tests cover a reply split across two packets, sending one command at a time with a timeout, two
 * races between threads, and BHUartBinder's connection-state notifications.
 */
package com.zaltator.protocol.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.protocol.jkvo.JKVObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BHCommandManagerTest {

    /** The write path: keeps what the manager sends instead of writing it to a band. */
    static class SentPackets extends BleProfileService {
        /**
         * The manager can write from its own thread while the test thread reads this list, hence a
         * copy-on-write list.
         */
        final List<byte[]> sent = new CopyOnWriteArrayList<>();

        @Override
        public boolean isConnected() {
            // Always connected, so the manager never holds a command back for lack of a link.
            return true;
        }

        @Override
        public void onCommandSend(BHCommandHolder holder) {
            sent.addAll(holder.packets);
        }
    }

    static class Replies implements ICommandCallback {
        final List<BHMessage> messages = new ArrayList<>();
        final CountDownLatch done;

        Replies(int count) {
            // The latch count is the number of callbacks a test waits for.
            done = new CountDownLatch(count);
        }

        @Override
        public synchronized void onCommandCallBack(BHMessage message) {
            messages.add(message);
            done.countDown();
        }
    }

    /**
     * Layout is type, id, number, length, then length bytes of content starting at from; for
     * example packet(0x85, 0, 0x82, userInfo, 16, 8) gives 12 bytes, with userInfo[16..23] in
     * bytes 4 to 11.
     */
    private static byte[] packet(int type, int id, int no, byte[] content, int from, int length) {
        byte[] packet = new byte[4 + length];
        packet[0] = (byte) type;
        packet[1] = (byte) id;
        packet[2] = (byte) no;
        packet[3] = (byte) length;
        System.arraycopy(content, from, packet, 4, length);
        return packet;
    }

    @Test
    public void replyInPacketsReachesTheCallbackWithItsOperation() {
        SentPackets band = new SentPackets();
        BHCommandManager manager = new BHCommandManager(band);
        Replies replies = new Replies(1);
        // Adding to an idle manager writes at once, so the request is already the first sent
        // packet.
        manager.addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadUserInfoCMD(replies));
        assertArrayEquals(new byte[]{(byte) 0x85, 0, (byte) 0x81, 1, 0}, band.sent.get(0));

        // Holds the 24 values 1..24, sent as 16 bytes and then 8 bytes.
        byte[] userInfo = new byte[24];
        for (int i = 0; i < userInfo.length; i++) userInfo[i] = (byte) (i + 1);
        manager.onDataReceived(packet(0x85, 0, 0x01, userInfo, 0, 16));
        // After the first part alone the reply is incomplete, so no callback has run.
        assertTrue(replies.messages.isEmpty());
        manager.onDataReceived(packet(0x85, 0, 0x82, userInfo, 16, 8));

        // The callback gets all 24 bytes joined, the reply type in arg1 and arg3 at 0.
        BHMessage reply = replies.messages.get(0);
        assertEquals(BHCommands.OperationID_UserInfo_READ, reply.what);
        assertEquals((byte) 0x85, (byte) reply.arg1);
        assertEquals(0, reply.arg2);
        assertEquals(0, reply.arg3);
        assertArrayEquals(userInfo, (byte[]) reply.obj);
        // Once the reply is delivered the manager is free for the next command.
        assertTrue(!manager.isBusy());
    }

    @Test
    public void unansweredCommandTimesOutAndTheNextOneStillCompletes() throws InterruptedException {
        SentPackets band = new SentPackets();
        BHCommandManager manager = new BHCommandManager(band);
        Replies first = new Replies(1);
        final Replies second = new Replies(1);
        manager.addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadDateCMD(first));
        manager.addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadDeviceInfoCMD(second));
        // The second command waits in the queue while the first awaits its reply.
        assertEquals(1, band.sent.size());   // one command at a time

        // No reply is sent, so the first command's timeout must report within 25 s, with a nonzero
        // arg3 and no data.
        assertTrue(first.done.await(25, TimeUnit.SECONDS));
        assertEquals(BHCommands.OperationID_DeviceTime_READ, first.messages.get(0).what);
        assertNotEquals(0, first.messages.get(0).arg3);
        assertNull(first.messages.get(0).obj);

        while (band.sent.size() < 2) Thread.sleep(10);
        assertEquals((byte) 0x86, band.sent.get(1)[0]);
        Thread.sleep(100);   // a band answers after the radio's delay
        byte[] version = {38, 0, 0, 0};
        manager.onDataReceived(packet(0x86, 0, 0x81, version, 0, 4));
        // An answered command reports arg3 of 0 and the reply's content as obj.
        assertTrue(second.done.await(1, TimeUnit.SECONDS));
        assertEquals(0, second.messages.get(0).arg3);
        assertArrayEquals(version, (byte[]) second.messages.get(0).obj);
    }

    /** Threads meet in the manager: a reply while its command is still being written; a command added while one ends. */
    @Test
    public void replyDuringTheWriteAndCommandAddedWhileOneEndsAreHandled() throws InterruptedException {
        final byte[] version = {38, 0, 0, 0};
        final CountDownLatch checking = new CountDownLatch(1);
        // The band subclass is built before the manager, so it reaches the manager through this
        // one-element array.
        final BHCommandManager[] manager = new BHCommandManager[1];
        SentPackets band = new SentPackets() {
            @Override
            public void onCommandSend(BHCommandHolder holder) {
                super.onCommandSend(holder);
                // Only the first write answers on its own; later commands are answered by the
                // test's threads.
                if (sent.size() > 1) return;
                // a quick band answers on the radio's thread before this write returns
                new Thread(() -> manager[0].onDataReceived(packet(0x86, 0, 0x81, version, 0, 4))).start();
                // Holding the write for 100 ms makes the reply arrive before onCommandSend
                // returns.
                sleep(100);
            }

            @Override
            public boolean isSyncingData() {
                // Tells the replying thread that some thread has reached the sync check, so its
                // reply lands while that thread is held here.
                checking.countDown();
                sleep(100);   // this thread is held up here
                return false;
            }
        };
        manager[0] = new BHCommandManager(band);
        Replies first = new Replies(1), second = new Replies(1), third = new Replies(1);
        manager[0].addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadDeviceInfoCMD(first));
        // The reply that raced the write must still reach the first command's callback.
        assertTrue(first.done.await(1, TimeUnit.SECONDS));
        assertArrayEquals(version, (byte[]) first.messages.get(0).obj);

        manager[0].addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadDateCMD(second));
        // The sync-check flag leads the manager into isSyncingData, where this thread is held
        // while the second command's reply arrives.
        Thread adding = new Thread(() -> manager[0].addCommand(BHCommandManager.COMMAND_FLAG_SYNCCHECK, BHCommandsFactory.createReadUserInfoCMD(third)));
        Thread replying = new Thread(() -> {
            try {
                checking.await();
            } catch (InterruptedException e) {
                return;
            }
            manager[0].onDataReceived(packet(0x82, 0, 0x81, new byte[8], 0, 8));
        });
        // Daemon threads and bounded joins keep a stuck thread from hanging the run.
        adding.setDaemon(true);
        replying.setDaemon(true);
        adding.start();
        replying.start();
        adding.join(2000);
        replying.join(2000);
        // A zero wait only checks that the second command already completed.
        assertTrue(second.done.await(0, TimeUnit.SECONDS));
        // Three packets in all: the third command was written, not lost in the race.
        assertEquals(3, band.sent.size());   // the third command went out
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void valueSetReachesItsObserverUntilRemoved() {
        final List<Object> seen = new ArrayList<>();
        JKVObserver observer = new JKVObserver() {
            @Override
            public void observeValue(Object newValue, String keyPath, String kind) {
                // Only the "did change" kind of notification is recorded.
                if (kind.equals("com.davergame.util.jkvo.kvo.did.change")) seen.add(keyPath + "=" + newValue);
            }

            @Override
            public void receivedNotification(String name, Object obj) {
            }
        };
        BHUartBinder binder = BHUartBinder.getInstance();
        binder.observeConnectionState(observer);
        binder.didSetKVO("VARNAME_CONNECTIONSTATE", 22);
        // A key other than the connection state must not reach this observer.
        binder.didSetKVO("UserInfo", 1);
        binder.cancelObserveConnectionState(observer);
        // After cancelling, a new connection state is no longer seen, so only the value 22
        // remains.
        binder.didSetKVO("VARNAME_CONNECTIONSTATE", 20);
        assertEquals(1, seen.size());
        assertEquals("VARNAME_CONNECTIONSTATE=22", seen.get(0));
    }
}
