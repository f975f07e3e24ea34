/*
 * Base for parsed band data. Subclasses implement parseWithBytes, read fields through the
 * little-endian buffer from createByteBuffer, widen signed bytes and shorts with the unsigned
 * helpers, and log themselves through description().
 */
package com.zaltator.protocol.objects;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.numbers.UInt16;
import com.zaltator.protocol.numbers.UInt8;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A block of the band's data; every field the band sends is little-endian.
 */
public abstract class BaseSportInfo {

    public abstract void parseWithBytes(byte[] data);

    protected ByteBuffer createByteBuffer(byte[] data) {
        // wrap shares the given array rather than copying it, and the buffer starts at position 0.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    public int byteToUnsignedInt(byte value) {
        return UInt8.toUnsignedint(value);
    }

    public int shortToUnsignedInt(short value) {
        return UInt16.toUnsignediInt(value);
    }

    public String description() {
        String text = toString();
        Logger.logObject(getClass().getSimpleName(), text);
        return text;
    }
}
