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
        final List<byte[]> sent = new CopyOnWriteArrayList<>();

        @Override
        public boolean isConnected() {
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
            done = new CountDownLatch(count);
        }

        @Override
        public synchronized void onCommandCallBack(BHMessage message) {
            messages.add(message);
            done.countDown();
        }
    }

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
        manager.addCommand(BHCommandManager.COMMAND_FLAG_NORMAL, BHCommandsFactory.createReadUserInfoCMD(replies));
        assertArrayEquals(new byte[]{(byte) 0x85, 0, (byte) 0x81, 1, 0}, band.sent.get(0));

        byte[] userInfo = new byte[24];
        for (int i = 0; i < userInfo.length; i++) userInfo[i] = (byte) (i + 1);
        manager.onDataReceived(packet(0x85, 0, 0x01, userInfo, 0, 16));
        assertTrue(replies.messages.isEmpty());
        manager.onDataReceived(packet(0x85, 0, 0x82, userInfo, 16, 8));

        BHMessage reply = replies.messages.get(0);
        assertEquals(BHCommands.OperationID_UserInfo_READ, reply.what);
        assertEquals((byte) 0x85, (byte) reply.arg1);
        assertEquals(0, reply.arg2);
        assertEquals(0, reply.arg3);
        assertArrayEquals(userInfo, (byte[]) reply.obj);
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
        assertEquals(1, band.sent.size());   // one command at a time

        assertTrue(first.done.await(25, TimeUnit.SECONDS));
        assertEquals(BHCommands.OperationID_DeviceTime_READ, first.messages.get(0).what);
        assertNotEquals(0, first.messages.get(0).arg3);
        assertNull(first.messages.get(0).obj);

        while (band.sent.size() < 2) Thread.sleep(10);
        assertEquals((byte) 0x86, band.sent.get(1)[0]);
        Thread.sleep(100);   // a band answers after the radio's delay
        byte[] version = {38, 0, 0, 0};
        manager.onDataReceived(packet(0x86, 0, 0x81, version, 0, 4));
        assertTrue(second.done.await(1, TimeUnit.SECONDS));
        assertEquals(0, second.messages.get(0).arg3);
        assertArrayEquals(version, (byte[]) second.messages.get(0).obj);
    }

    @Test
    public void valueSetReachesItsObserverUntilRemoved() {
        final List<Object> seen = new ArrayList<>();
        JKVObserver observer = new JKVObserver() {
            @Override
            public void observeValue(Object newValue, String keyPath, String kind) {
                if (kind.equals("com.davergame.util.jkvo.kvo.did.change")) seen.add(keyPath + "=" + newValue);
            }

            @Override
            public void receivedNotification(String name, Object obj) {
            }
        };
        BHUartBinder binder = BHUartBinder.getInstance();
        binder.observeConnectionState(observer);
        binder.didSetKVO("VARNAME_CONNECTIONSTATE", 22);
        binder.didSetKVO("UserInfo", 1);
        binder.cancelObserveConnectionState(observer);
        binder.didSetKVO("VARNAME_CONNECTIONSTATE", 20);
        assertEquals(1, seen.size());
        assertEquals("VARNAME_CONNECTIONSTATE=22", seen.get(0));
    }
}
