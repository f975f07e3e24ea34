/*
 * Widens a byte to its unsigned int value, 0 to 255.
 */
package com.zaltator.protocol.numbers;

public class UInt8 {

    public static int toUnsignedint(byte val) {
        return val & 0xFF;
    }

}
