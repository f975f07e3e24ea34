/*
 * Reads one stored date, a 16-bit year then month and day bytes, from a shared buffer in that
 * buffer's byte order, advancing it by four bytes.
 */
package com.zaltator.protocol.objects;

import com.zaltator.protocol.util.StringUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BHStoreDateItem {
    public int recordYear;
    public byte recordMonth;
    public byte recordDay;

    public void parseWithBytes(ByteBuffer buffer) {
        // A null buffer leaves the fields at their current values.
        if (buffer == null) {
            return;
        }

        try {
            recordYear = buffer.getShort();
            recordMonth = buffer.get();
            recordDay = buffer.get();
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }

    }

    boolean isValide() {
        // Accepts years 2011 to 2099; a default year of 0 fails.
        return recordYear > 2010 && recordYear < 2100;
    }

    @Override
    public String toString() {
        return StringUtils.format( "date:%d-%02d-%02d",
                recordYear, recordMonth, recordDay);
    }
}
