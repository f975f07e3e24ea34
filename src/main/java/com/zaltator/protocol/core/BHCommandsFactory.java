/*
 * Builds the outgoing byte packets of the protocol defined in BHCommands and wraps each one in a
 * BHCommandHolder together with its command type, command id, an operation id and the caller's
 * callback. Every builder fills the four header bytes and the payload through createOnePacket.
 * Most commands fit in one packet numbered 0x81 (sequence 1 plus the last flag). The user-info
 * write and the two notification builders instead split their payload across several packets
 * collected in a list. Several commands share type 0x06 and differ only in the payload taken from
 * BHDeviceInfo, so the operation id is what distinguishes them. Some holders have their type field
 * set to 4353 after creation.
 */
package com.zaltator.protocol.core;

import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.protocol.objects.BHDeviceInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BHCommandsFactory {
    //<editor-fold desc="create one">

    private static byte[] createOnePacket(final byte CMDType, final byte CMDId, final byte PacketNO, final byte PacketLength, final byte[] packetData){
        // The buffer holds exactly the header plus the payload. PacketLength is written as given
        // and is not checked against packetData.length, so each caller must pass a matching value.
        ByteBuffer buffer = ByteBuffer.allocate(BHCommands.PACKET_HEADER_LEN + packetData.length);
        buffer.put(CMDType);
        buffer.put(CMDId);
        buffer.put(PacketNO);
        buffer.put(PacketLength);
        buffer.put(packetData);
        // A heap buffer's backing array is returned, already exactly filled, so no copy is made.
        // The clear that follows resets only position and limit and leaves the bytes intact.
        byte[] data = buffer.array();
        ((Buffer) buffer).clear();
        return data;
    }

    /**
     * Produces the 12-byte packet {0x01, 0x5A, 0x81, 0x08, 1, 2, 3, 4, 5, 6, 7, 8}, with operation
     * id 1 passed to the holder.
     */
    static BHCommandHolder createConnectCMD(ICommandCallback callback){
        byte CMDType = BHCommands.CMD_ID_CONNECT;
        byte CMDId = 0x5A;
        byte PacketNum = (byte)0x81;
        byte data_length = 8;
        byte[] data =new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8 };
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(CMDType, CMDId, 1, packetData, callback);
    }

    //<editor-fold desc="deviceTime">
    static BHCommandHolder createReadDateCMD(ICommandCallback callback){
        // data_length - 1 is 0, so the packet is {0x82, 0x00, 0x81, 0x01, 0x00}.
        byte CMDType = BHCommands.CMD_ID_DATE_READ;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{(byte)(data_length - 1)};
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_DeviceTime_READ, packetData, callback);
    }

    /**
     * The caller's date bytes are sent unchanged in one packet. The length byte is data.length
     * cast to byte, so it is correct only while the payload fits in a byte.
     */
    static BHCommandHolder createWriteDateCMD(byte[] data, ICommandCallback callback){
        byte CMDType = BHCommands.CMD_ID_DATE_WRITE;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte data_length = (byte)data.length;
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_DeviceTime_WRITE, packetData, callback);
    }

    //</editor-fold>

    //<editor-fold desc="set speed">

    static BHCommandHolder createSetSpeedCMD(byte speedMode, ICommandCallback callback){
        // speedMode is sent as the single payload byte. A value of 1 tags the holder
        // HighSpeed_Open, and any other value tags it HighSpeed_Close.
        byte CMDType = BHCommands.CMD_ID_BLSPEED_WRITE;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{speedMode };
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        int operationID = speedMode == 1 ? BHCommands.OperationID_HighSpeed_Open : BHCommands.OperationID_HighSpeed_Close;
        return BHCommandHolder.create(CMDType, CMDId, operationID, packetData, callback);
    }
    //</editor-fold>

    //<editor-fold desc="alarm">
    /*
     1.Read Alarm, send byte[]{0x84, 0x00, 0x81, 0x01, 0x00}

     2.Write Alarm
     send byte[]{0x04, 0x00, 0x81, data length, data}
     */
    static BHCommandHolder createReadAlarmCMD(ICommandCallback callback) {
        byte CMDType = BHCommands.CMD_ID_ALARM_READ;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{0x00};
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_Alarm_READ, packetData, callback);
    }

    static BHCommandHolder createWriteAlarmCMD(byte[] clockdata, ICommandCallback callback) {
        // clockdata goes out unchanged in a single packet, so its layout is entirely the caller's
        // responsibility.
        byte CMDType = BHCommands.CMD_ID_ALARM_WRITE;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte data_length = (byte)clockdata.length;
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, clockdata);

        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_Alarm_WRITE, packetData, callback);
    }

    //</editor-fold>

    //<editor-fold desc="userinfo">
    static BHCommandHolder createReadUserInfoCMD(ICommandCallback callback) {
        // The payload is one zero byte, giving {0x85, 0x00, 0x81, 0x01, 0x00}.
        byte CMDType = BHCommands.CMD_ID_USERINFO_READ;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{(byte)(data_length - 1)};
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_UserInfo_READ, packetData, callback);
    }

    static BHCommandHolder createWriteUserInfoCMD(byte[] userinfo, ICommandCallback callback) {
        // Always sends exactly two packets. For a 20-byte userinfo, packet 1 is {0x05, 0x00, 0x01,
        // 15, bytes 0–14} and packet 2 is {0x05, 0x00, 0x82, 5, bytes 15–19}. Input shorter than
        // 15 bytes makes the first buffer.get throw BufferUnderflowException. Exactly 15 bytes
        // produces a second packet with length 0.
        byte CMDType = BHCommands.CMD_ID_USERINFO_WRITE;
        byte CMDId = 0x00;
        List<byte[]> dataList = new ArrayList<>();

        int p = 0;
        // p becomes 1: packet number 1 without the last flag, because a second packet always
        // follows.
        byte PacketNum = (byte)(++p);
        byte maxDataLength = BHCommands.MAX_DATALEN_ONCEPACKET;

        ByteBuffer buffer = ByteBuffer.wrap(userinfo);

        byte[] data =new byte[maxDataLength];
        buffer.get(data);

        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, maxDataLength, data);
        dataList.add(packetData);

        // the second packet holds the rest and is marked as the last one
        byte len_rmd = (byte)(userinfo.length - maxDataLength);
        // The remainder always goes into one packet, even when it is longer than 15 bytes.
        data = new byte[len_rmd];

        buffer.get(data);
        // ++p makes p 2, and adding 0x80 gives 0x82: packet 2, flagged last.
        packetData = createOnePacket(CMDType, CMDId, (byte)(0x80 + ++p), len_rmd, data);
        dataList.add(packetData);

        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_UserInfo_WRITE, dataList, callback);
    }

    //</editor-fold>

    //<editor-fold desc="device Info">
    /*
    1.Read device info: send { CMDType:0x86, CMDId:0x00, PacketNum:0x81, data_length:0x01, data<0x00> }
    2.Unbond: send { CMDType:0x06, CMDId:0x00, PacketNum:0x81, data_length, data<BHDeviceInfo.getUnbondBytes()> }
    */
    static BHCommandHolder createReadDeviceInfoCMD(ICommandCallback callback) {
        // Yields {0x86, 0x00, 0x81, 0x01, 0x00}.
        byte CMDType = BHCommands.CMD_ID_DEVICEINFO_READ;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{0x00};
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_DeviceInfo_READ, packetData, callback);
    }

    static BHCommandHolder createUnbondDeviceCMD(final ICommandCallback callback) {
        // A device-info write whose payload comes from BHDeviceInfo.getUnbondBytes, sent as a
        // single packet and tagged UNBIND.
        byte CMDType = BHCommands.CMD_ID_DEVICEINFO_WRITE;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte[] data = BHDeviceInfo.getUnbondBytes();
        byte data_length = (byte)data.length;
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);

        BHCommandHolder holder = BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_UNBIND, packetData, callback);
        holder.type = 4353;
        return holder;
    }

    public static BHCommandHolder craeteOpenDFUCMD(final ICommandCallback callback){
        // Same type-0x06 single-packet frame as the unbind command, but with getUpgradeBytes as
        // the payload and the RESET operation id.
        byte CMDType = BHCommands.CMD_ID_DEVICEINFO_WRITE;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte[] data = BHDeviceInfo.getUpgradeBytes();
        byte data_length = (byte)data.length;
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        BHCommandHolder holder = BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_RESET, packetData, callback);
        holder.type = 4353;
        return holder;
    }
    //</editor-fold>

    //<editor-fold desc="sport Info">
    /*
    1.READ date. send { CMDType:0x88, CMDId:0x00, PacketNum:0x81, data_length:0x01, data<0x00> }

    2.READ sport info. send { CMDType:0x89, CMDId:TN|type, PacketNum:0x81, data_length:0x01, data<0x00> }
    type: 0 total, 1 walk, 2 heart, 3 sleep, 4 exercise
     */
    static BHCommandHolder createReadSportTotalInfoCMD(byte type, ICommandCallback callback) {
        // Adding TOTAL (0) leaves the command id equal to type. The operation id passed to the
        // holder is the command byte 0x89 widened to int, which is -119, rather than an
        // OperationID constant; the other sport reads below do the same.
        byte CMDId = (byte)(type + BHCommands.EXT_CMD_SPORTINFO_TOTAL);
        byte command = BHCommands.CMD_ID_SPORTDETAIL_READ;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{0};
        byte[] packetData = createOnePacket(command, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(command, CMDId, command, packetData, callback);
    }

    static BHCommandHolder createReadSportWalkInfoCMD(byte type, ICommandCallback callback) {
        // ORs the walk category into the low nibble. A type of 0x20 gives id 0x21 and the packet
        // {0x89, 0x21, 0x81, 0x01, 0x00}.
        byte CMDId = (byte)(type | BHCommands.EXT_CMD_SPORTINFO_WALK);
        byte command = BHCommands.CMD_ID_SPORTDETAIL_READ;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{0};
        byte[] packetData = createOnePacket(command, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(command, CMDId, command, packetData, callback);
    }

    static BHCommandHolder createReadSportHeartInfoCMD(byte type, ICommandCallback callback) {
        // The heart category is 0x02, so a type of 0x30 gives id 0x32.
        byte CMDId = (byte)(type | BHCommands.EXT_CMD_SPORTINFO_HEART);
        byte command = BHCommands.CMD_ID_SPORTDETAIL_READ;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{0};
        byte[] packetData = createOnePacket(command, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(command, CMDId, command, packetData, callback);
    }

    static BHCommandHolder createReadSportSleepInfoCMD(byte type, ICommandCallback callback) {
        // The sleep category is 0x03, so a type of 0x10 gives id 0x13.
        byte CMDId = (byte)(type | BHCommands.EXT_CMD_SPORTINFO_SLEEP);
        byte command = BHCommands.CMD_ID_SPORTDETAIL_READ;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{0};
        byte[] packetData = createOnePacket(command, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(command, CMDId, command, packetData, callback);
    }

    static BHCommandHolder createReadExerciseInfoCMD(byte type, ICommandCallback callback) {
        // The exercise category is 0x04, so a type of 0x00 gives id 0x04.
        byte CMDId = (byte)(type | BHCommands.EXT_CMD_SPORTINFO_EXERCISE);
        byte command = BHCommands.CMD_ID_SPORTDETAIL_READ;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{0};
        byte[] packetData = createOnePacket(command, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(command, CMDId, command, packetData, callback);
    }


    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="create many/notify">
    static BHCommandHolder createReadRecordDateCMD(ICommandCallback callback) {
        // Yields {0x88, 0x00, 0x81, 0x01, 0x00}.
        byte CMDType = BHCommands.CMD_ID_RECORDDATE_READ;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte data_length = 1;
        byte[] data =new byte[]{0x00};
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_RecordsDate_READ, packetData, callback);
    }

    static BHCommandHolder createMessageNotifyCMD(byte[] msgNotify, ICommandCallback callback) {
        byte CMDType = BHCommands.CMD_ID_NOTIFICATION_WRITE;
        byte CMDId = BHCommands.EXT_CMD_NOTIFY_MSG;

        // count is the number of 16-byte chunks, rounded up: 40 bytes gives 3 and 32 bytes gives
        // 2. An empty array gives 0, and the holder then receives an empty list.
        int  count = msgNotify.length % BHCommands.NOTIFY_EACH_LEN == 0 ? msgNotify.length / BHCommands.NOTIFY_EACH_LEN : msgNotify.length / BHCommands.NOTIFY_EACH_LEN + 1;
        List<byte[]> dataList = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(msgNotify);
        for (int index = 0; index < count; index++) {
            byte PacketNum = (byte)(index + 1);
            byte data_length;

            // Only the final chunk gets the last flag and a length computed from what remains. For
            // 40 bytes, packets 1 and 2 carry 16 bytes each, and packet 3 becomes 0x83 with 40 - 2
            // * 16 = 8 bytes.
            if (index == count - 1) {
                PacketNum += 0x80;
                data_length = (byte)(msgNotify.length - index * BHCommands.NOTIFY_EACH_LEN);
            } else {
                data_length = BHCommands.NOTIFY_EACH_LEN;
            }
            byte[] data = new byte[data_length];
            // Each get advances the shared buffer, so the chunks come out in order with no gaps.
            buffer.get(data);

            byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
            dataList.add(packetData);
        }

        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_NOTIFY_MESSAGE, dataList, callback);
    }

    static BHCommandHolder createCallingNotifyCMD(byte[] callNotify, ICommandCallback callback) {
        // Same chunking as the message notification, but with command id 0x0A and the
        // NOTIFY_CALLING operation id. An 18-byte input gives packet 0x01 with 16 bytes and packet
        // 0x82 with 2 bytes.
        int count = callNotify.length % BHCommands.NOTIFY_EACH_LEN == 0 ? callNotify.length / BHCommands.NOTIFY_EACH_LEN : callNotify.length / BHCommands.NOTIFY_EACH_LEN + 1;
        List<byte[]> dataList = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(callNotify);

        byte CMDType = BHCommands.CMD_ID_NOTIFICATION_WRITE;
        byte CMDId = BHCommands.EXT_CMD_NOTIFY_TELE; // 0x0A

        for (int index = 0; index < count; index++) {
            byte PacketNum = (byte)(index + 0x01);
            byte data_length;

            if (index == count - 1) {
                PacketNum += 0x80;
                data_length = (byte)(callNotify.length - index * BHCommands.NOTIFY_EACH_LEN);
            } else {
                data_length = BHCommands.NOTIFY_EACH_LEN;
            }

            byte[] data = new byte[data_length];
            buffer.get(data);

            byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);
            dataList.add(packetData);
        }

        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_NOTIFY_CALLING, dataList, callback);
    }

    public static BHCommandHolder createTestScreenCMD(ICommandCallback callback) {
        // A single-packet device-info write carrying the getTestScreen payload; unlike the heart
        // test, no holder type is set.
        byte CMDType = BHCommands.CMD_ID_DEVICEINFO_WRITE;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte[] data = BHDeviceInfo.getTestScreen();
        byte data_length = (byte)data.length;
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);

        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_TEST_SCREEN, packetData, callback);
    }

    public static BHCommandHolder createResroreFactoryCMD(ICommandCallback callback){
        // Here the local named CMDId (0x0b) goes into the first header byte and CMDType (0xFB)
        // into the second, giving {0x0B, 0xFB, 0x81, 0x01, 0x00}. The holder receives them in the
        // same order, with operation id 11 taken from control.
        int   control = BHCommands.CMD_ID_CONTROL_RESTORE_FACTORY;
        byte  CMDType = BHCommands.EXT_CMD_CONTROL_RESTORE_FACTORY;
        byte  CMDId = BHCommands.CMD_ID_CONTROL_RESTORE_FACTORY;
        byte  PacketNum = (byte)(0x80 | 1);
        byte  Param = 0;
        byte  PacketLength = 1;
        byte[] pkg = createOnePacket(CMDId, CMDType, PacketNum, PacketLength, new byte[]{Param});

        BHCommandHolder holder = BHCommandHolder.create(CMDId, CMDType, control, pkg, callback);
        holder.type = 4353;
        return holder;
    }
    public static BHCommandHolder createTestHeartCMD(ICommandCallback callback) {
        // A single-packet device-info write carrying the getTestHeartRate payload, with the holder
        // type set to 4353 like the unbind command.
        byte CMDType = BHCommands.CMD_ID_DEVICEINFO_WRITE;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte[] data = BHDeviceInfo.getTestHeartRate();

        byte data_length = (byte)data.length;
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);

        BHCommandHolder commandholder = BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_TEST_HEART, packetData, callback);
        commandholder.type = 4353;

        return commandholder;
    }

    public static BHCommandHolder createCloseCMD(ICommandCallback callback) {
        // A single-packet device-info write carrying the getCloseBytes payload, tagged TEST_CLOSE;
        // no holder type is set.
        byte CMDType = BHCommands.CMD_ID_DEVICEINFO_WRITE;
        byte CMDId = 0x00;
        byte PacketNum = (byte)0x81;
        byte[] data = BHDeviceInfo.getCloseBytes();
        byte data_length = (byte)data.length;
        byte[] packetData = createOnePacket(CMDType, CMDId, PacketNum, data_length, data);

        return BHCommandHolder.create(CMDType, CMDId, BHCommands.OperationID_TEST_CLOSE, packetData, callback);
    }

    //</editor-fold>
}
