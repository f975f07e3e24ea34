package com.zaltator.protocol.numbers;

/**
 * @Desc: 对于Java来说, 16位也好, 32位也好, 64位也好, 都是有符号的.
 * 需要使用unsigned 数字的, 可以放到更高一个 bit 类型的数据类型里面.<br/>
 * 比如要存一个 uint16, 实际上需要存到 int32 里面;<br/>
 * 比如要存一个 uint32, 实际上需要存到 int64 里面;<br/>
 */
public class UInt16 {

    /**
     * Masks off sign extension, so a short of -1 comes back as 65535, giving the full 0..65535
     * range.
     */
    public static int toUnsignediInt(short val) {
        return val & 0xFFFF;
    }
}
