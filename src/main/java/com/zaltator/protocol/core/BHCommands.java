/*
 * Holds the byte-level constants of a packet protocol in which every packet is a four-byte header
 * (command type, command id, packet number, payload length) followed by the payload. It also has
 * small helpers that read single bits out of those header bytes and out of alarm masks. Read
 * commands are their write counterparts with the high bit set. The packet number carries a 7-bit
 * sequence plus a last-packet flag, and sport-detail reads pack an index 0–7 into the upper nibble
 * of the command id. BHCommandsFactory builds its packets from these values and tags most commands
 * with one of the consecutive int operation ids declared here.
 */
package com.zaltator.protocol.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 <pre>
 Packet
 ____________
 CMDType       8bits
 CMDId         8bits
 PacketNO      8bits
 PacketLength  8bits
 Data
 ____________

 Result
 0x00 Success
 0x01 Exception
 0x02 Not Supported
 0x03 Invalid Parameter
 0x04 Invalid Packet Length
 0x05 Invalid Status

 PacketNO: the low 7 bits hold the packet number starting at 1,
 the highest bit marks the last packet.
 </pre>
 */

public class BHCommands {

    /**
     * The high bit of the command type byte marks a read. Each read id here is its write id plus
     * 0x80, for example date write 0x02 and date read 0x82, and isReadCMD tests exactly this bit.
     */
    private static final byte  CMD_MASK_READ           = (byte) 0x80;
    /**
     * Type, id, packet number and length bytes come before the payload, and createOnePacket sizes
     * its buffer as this count plus the payload length.
     */
    public static final  byte  PACKET_HEADER_LEN       = 4;
    /**
     * Per-packet payload cap used by the user-info write: the first 15 bytes go into packet 1 and
     * the remainder into packet 2.
     */
    public static final  byte  MAX_DATALEN_ONCEPACKET  = 15;

    static public final byte CMD_ID_CONNECT	    = 0x01;

    static public final byte CMD_ID_DATE_WRITE = 0x02;
    static public final byte CMD_ID_DATE_READ = (byte)0x82;

    static public final byte CMD_ID_BLSPEED_WRITE = 0x03;

    static public final byte CMD_ID_ALARM_WRITE = 0x04;
    static public final byte CMD_ID_ALARM_READ = (byte)0x84;

    static public final byte CMD_ID_USERINFO_WRITE = 0x05;
    static public final byte CMD_ID_USERINFO_READ = (byte)0x85;

    static public final byte CMD_ID_DEVICEINFO_WRITE = 0x06;
    static public final byte CMD_ID_DEVICEINFO_READ = (byte)0x86;

    static public final byte CMD_ID_RECORDDATE_READ = (byte)0x88;
    static public final byte CMD_ID_SPORTDETAIL_READ = (byte)0x89;

    static public final byte CMD_ID_NOTIFICATION_WRITE = 0x07;

    static public final byte CMD_ID_CONTROL_RESTORE_FACTORY = 0x0b;


    /**
     * Low-nibble category of a sport-detail read; the factory ORs one of these into the command
     * id.
     */
    public static final byte EXT_CMD_SPORTINFO_TOTAL	        = 0x00;
    public static final byte EXT_CMD_SPORTINFO_WALK	            = 0x01;
    public static final byte EXT_CMD_SPORTINFO_HEART	        = 0x02;
    public static final byte EXT_CMD_SPORTINFO_SLEEP	        = 0x03;
    public static final byte EXT_CMD_SPORTINFO_EXERCISE	        = 0x04;

    /**
     * Upper-nibble index for sport reads. getTN maps 0–7 onto these, so T3 is 0x30, and a walk
     * read built with it gets command id 0x30 | 0x01 = 0x31.
     */
    public static final byte EXT_CMD_SPORTINFO_T0	        = 0x00 << 4;
    public static final byte EXT_CMD_SPORTINFO_T1	        = 0x01 << 4;
    public static final byte EXT_CMD_SPORTINFO_T2	        = 0x02 << 4;
    public static final byte EXT_CMD_SPORTINFO_T3	        = 0x03 << 4;
    public static final byte EXT_CMD_SPORTINFO_T4	        = 0x04 << 4;
    public static final byte EXT_CMD_SPORTINFO_T5	        = 0x05 << 4;
    public static final byte EXT_CMD_SPORTINFO_T6	        = 0x06 << 4;
    public static final byte EXT_CMD_SPORTINFO_T7	        = 0x07 << 4;

    public static final byte EXT_CMD_NOTIFY_TELE	        = 0x0A;
    public static final byte EXT_CMD_NOTIFY_MSG	            = (byte)0xA5;

    public static final byte EXT_CMD_CONTROL_RESTORE_FACTORY   = (byte)0xFB;

    public static final byte CMD_RESULT_SUCCESS             = 0;
    public static final byte CMD_RESULT_ERROR               = 1;
    public static final byte CMD_NOT_SUPPORTED              = 2;
    public static final byte CMD_INVALID_PARAM              = 3;
    public static final byte CMD_INVALID_LENGTH             = 4;
    public static final byte CMD_INVALID_STATE              = 5;

    public static final byte MIN_PACKETLEN_WRITECMD_RETURN  = 5;
    public static final byte MIN_PACKETLEN_READCMD_RETURN   = 6;

    /**
     * Splits the packet-number byte into a 7-bit sequence in the low bits and a last-packet flag
     * in 0x80, so a command sent as a single packet uses 0x81.
     */
    private static final byte PACKET_NO_MASK_NUM = 0x7F;
    private static final byte PACKET_NO_LAST     = (byte) 0x80;
    /**
     * Notification payloads are cut into chunks of this many bytes, one chunk per packet; only the
     * final chunk may be shorter.
     */
    public static final  byte NOTIFY_EACH_LEN    = 16;
    public static final  int  MSGNOTIFY_MAX  = 120;
    public static final  int  CALLNOTIFY_MAX = 120;


    private static final byte CMD_RESULT_BASE = 0;


    // operation ids are numbered consecutively from 1025
    private static int OperationID_BASE = 1024;
    /**
     * Static initializers run top to bottom, so CONNECT is 1025 and each following id is one
     * higher, up to 1044 for TEST_FACTORY. Inserting or reordering a line here renumbers every id
     * below it.
     */
    public static final int OperationID_CONNECT               = ++OperationID_BASE;
    static final        int OperationID_DeviceTime_READ       = ++OperationID_BASE;
    static final        int OperationID_DeviceTime_WRITE      = ++OperationID_BASE;
    static final        int OperationID_HighSpeed_Open        = ++OperationID_BASE;
    static final        int OperationID_HighSpeed_Close       = ++OperationID_BASE;
    static final        int OperationID_Alarm_READ            = ++OperationID_BASE;
    static final        int OperationID_Alarm_WRITE           = ++OperationID_BASE;
    static final        int OperationID_UserInfo_READ         = ++OperationID_BASE;
    static final        int OperationID_UserInfo_WRITE        = ++OperationID_BASE;
    public static final int OperationID_UNBIND                = ++OperationID_BASE;
    public static final int OperationID_RESET                 = ++OperationID_BASE;
    static final        int OperationID_DeviceInfo_READ       = ++OperationID_BASE;
    static final        int OperationID_RecordsDate_READ      = ++OperationID_BASE;
    static final        int OperationID_SPORTINFO_TODAY_TOTAL = ++OperationID_BASE;
    static final        int OperationID_NOTIFY_CALLING        = ++OperationID_BASE;
    static final        int OperationID_NOTIFY_MESSAGE        = ++OperationID_BASE;
    public static final int OperationID_TEST_SCREEN           = ++OperationID_BASE;
    public static final int OperationID_TEST_HEART            = ++OperationID_BASE;
    public static final int OperationID_TEST_CLOSE            = ++OperationID_BASE;
    public static final int OperationID_TEST_FACTORY          = ++OperationID_BASE;


    //<editor-fold desc="check data">

    public static byte getTN(byte cmdnumber){
        // Maps 0–7 to the matching upper-nibble constant, so 5 gives 0x50. Any other value,
        // including a negative one, falls back to T0 (0x00), which makes bad input
        // indistinguishable from index 0.
        switch (cmdnumber) {
            case 0:
                return BHCommands.EXT_CMD_SPORTINFO_T0;
            case 1:
                return BHCommands.EXT_CMD_SPORTINFO_T1;
            case 2:
                return BHCommands.EXT_CMD_SPORTINFO_T2;
            case 3:
                return BHCommands.EXT_CMD_SPORTINFO_T3;
            case 4:
                return BHCommands.EXT_CMD_SPORTINFO_T4;
            case 5:
                return BHCommands.EXT_CMD_SPORTINFO_T5;
            case 6:
                return BHCommands.EXT_CMD_SPORTINFO_T6;
            case 7:
                return BHCommands.EXT_CMD_SPORTINFO_T7;
            default:
                return BHCommands.EXT_CMD_SPORTINFO_T0;
        }
    }

    public static int getPacketNo(byte packetNO) {
        // Masks off the last-packet flag; after the mask the value is always 0–127, so 0x83 gives
        // 3 and 0x01 gives 1.
        return (byte) (packetNO & PACKET_NO_MASK_NUM) & 0xff;
    }

    public static boolean isReadCMD(byte byteData) {
        // True only when the high bit is set, so 0x86 (device info read) is a read and 0x06 is
        // not.
        return (byteData & CMD_MASK_READ) == CMD_MASK_READ;
    }

    public static boolean isFirstPacket(byte packetNO) {
        // Ignores the last-packet flag, so 0x81, a command sent as one packet, counts as both
        // first and last, while 0x01 is first but not last.
        return (packetNO & PACKET_NO_MASK_NUM) == 1;
    }
    public static boolean isLastPacket(byte packetNO) {
        // Only the flag bit matters: 0x82, the second packet of the user-info write, is last, and
        // 0x02 is not.
        return (packetNO & PACKET_NO_LAST) == PACKET_NO_LAST;
    }
    //</editor-fold>


    //<editor-fold desc="packet">

    @Retention(RetentionPolicy.SOURCE)
    public @interface AlarmRepeatState {
    }
    /**
     * Possible results of checkAlarmSet, describing which weekdays an alarm mask repeats on.
     */
    public static final int    AlarmRepeatStateNoDay    = 0;
    public static final int    AlarmRepeatStateEveryDay = 1;
    public static final int    AlarmRepeatStateWorkDay  = 2;
    public static final int    AlarmRepeatStateOther    = 3;
    /**
     * The top bit of an alarm mask marks the alarm as on, and bits 0–6 are weekdays. Entry i of
     * weekFlags equals 1 << i, the same value as MASK_WEEKi.
     */
    public static final byte   MASK_ALARM_ACTIVITED    = (byte) 0x80;
    public static final byte[] weekFlags               = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40};
    public static final        byte MASK_WEEK_NODAY      = 0x00;
    public static final        byte MASK_WEEK0           = 0x01;                         //0
    public static final        byte MASK_WEEK1           = 0x02;                         //1
    public static final        byte MASK_WEEK2           = 0x04;                         //2
    public static final        byte MASK_WEEK3           = 0x08;                         //3
    public static final        byte MASK_WEEK4           = 0x10;                         //4
    public static final        byte MASK_WEEK5           = 0x20;                         //5
    public static final        byte MASK_WEEK6           = 0x40;                         //6
    /**
     * Bits 1–5 summed: 0x02 + 0x04 + 0x08 + 0x10 + 0x20 = 0x3E.
     */
    public static final        byte MASK_WEEK_WORKDAY    = (MASK_WEEK1
            + MASK_WEEK2
            + MASK_WEEK3
            + MASK_WEEK4
            + MASK_WEEK5);                               //1,2,3,4,5
    /**
     * 0x01 + 0x3E + 0x40 = 0x7F, all seven day bits.
     */
    public static final        byte MASK_WEEK_EVERYDAY   = (MASK_WEEK0
            + MASK_WEEK_WORKDAY
            + MASK_WEEK6);               //0,1,2,3,4,5,6
    /**
     * Folds to 0x80: alarm on, no days.
     */
    public static final        byte ALARM_MASK_SET       = 0 + MASK_ALARM_ACTIVITED + MASK_WEEK_NODAY;

    public static int checkAlarmSet(byte mask) {
        // The order matters. The everyday mask contains every workday bit, so 0x7F must be caught
        // here, or the workday test would report it as workday. Both tests ignore the on bit, so
        // 0xFF is everyday and 0xBE is workday.
        if ((mask & MASK_WEEK_EVERYDAY) == MASK_WEEK_EVERYDAY) { return AlarmRepeatStateEveryDay; }
        if ((mask & MASK_WEEK_WORKDAY) == MASK_WEEK_WORKDAY) {  return AlarmRepeatStateWorkDay; }
        // With no day bits, both 0x00 and 0x80 (only the on bit) mean no repeat. Any other partial
        // set, such as 0x81 (on, day 0 only), falls through to Other.
        if (mask == 0) {                 return AlarmRepeatStateNoDay; }
        if (mask == MASK_ALARM_ACTIVITED) {        return AlarmRepeatStateNoDay; }
        return AlarmRepeatStateOther;
    }
    public static boolean isAlarmChecked(byte mask) {
        // Reads only the top bit, so day bits have no effect: 0x80 and 0xFF are both on, and 0x7F
        // is off.
        return (mask & MASK_ALARM_ACTIVITED) == MASK_ALARM_ACTIVITED;
    }
    //</editor-fold>


}
