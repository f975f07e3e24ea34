/*
 * Splits integers and floats by a unit and packs a long into little-endian bytes.
 */
package com.zaltator.app.utils;

import java.text.DecimalFormat;

/**
 * 数字相关的帮助类
 */

public class NumberUtils {

    public static final int UNIT_SPLIT_HUNDRED = 1000;
    public static final int UNIT_SPLIT_TEN = 100;
    public static final int UNIT_SPLIT_SINGLE = 10;
    public static final int UNIT_SPLIT_DECIMAL = 1;

    /**
     * long 转换为 byte 数组（低位在前）
     */
    public static byte[] longToByte(long number) {
        // Eight shifts of eight bits consume all 64 bits, so 0x0102 yields 02 01 followed by six
        // zero bytes, and -1 yields eight 0xFF bytes.
        long temp = number;
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++) {
            b[i] = new Long(temp & 0xff).byteValue();
            //将最低位保存在最低位
            temp = temp >> 8;
            //向右移8位
        }
        return b;
    }

    public static String[] splitNumberByUnit(int number, int unit) {

        // With unit 100, 1234 splits into "1200" and "34". Java's % keeps the dividend's sign, so
        // -1234 gives -1200 and -34. A unit of 0 throws ArithmeticException.
        int remainder = number % unit;

        int multiple = number - remainder;
        return new String[]{Integer.toString(multiple), Integer.toString(remainder)};
    }

    public static int[] splitNumberByUnitInt(int number, int unit) {

        int remainder = number % unit;

        int multiple = number - remainder;
        return new int[]{multiple, remainder};
    }

    public static String[] splitDecimalByUnit(float number, int unit) {

        // With unit 1, 3.4f splits into "3" and ".4". The fraction is rounded to one digit and has
        // no leading zero.
        number = Math.round(number * 10) / 10f;
        int count = (int) (number / unit);

        float fraction = number - count * unit;

        DecimalFormat df = new DecimalFormat(".0");
        return new String[]{Integer.toString(count), df.format(fraction)};

    }
}
