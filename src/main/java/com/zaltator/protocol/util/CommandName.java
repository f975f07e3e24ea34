/*
 * Turns a command's type and id bytes into a log label. The low seven bits of the type choose the
 * name and the top bit adds a Read prefix, so type 0x82 is labelled ReadTime.
 */
package com.zaltator.protocol.util;

import com.zaltator.protocol.core.BHCommandHolder;

/**
 * Names of the band's commands, for the log.
 */
public class CommandName {

    public static String parseCMDName(BHCommandHolder holder) {
        // Takes type and id from the first two bytes of the first packet. An empty list or a
        // packet shorter than two bytes throws.
        byte[] packet = holder.packets.get(0);
        return cmdToString(packet[0], packet[1]);
    }

    public static String cmdToString(byte type, byte id) {
        String name;
        switch (type & 0x7F) {
            case 0x01: name = "Connect"; break;
            case 0x02: name = "Time"; break;
            case 0x04: name = "Alarms"; break;
            case 0x05: name = "UserInfo"; break;
            case 0x06: name = "DeviceInfo"; break;
            case 0x07: name = "Notify"; break;
            case 0x08: name = "RecordDates"; break;
            case 0x09: name = "SportInfo"; break;
            default: name = "CMD"; break;
        }
        return StringUtils.format("%s%s[%02X %02X]", (type & 0x80) != 0 ? "Read" : "", name, type, id);
    }
}
