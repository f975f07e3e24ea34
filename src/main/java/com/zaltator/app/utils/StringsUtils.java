/*
 * Formats with the device's default locale, which decides the digits and separators used.
 */
package com.zaltator.app.utils;

import java.util.Locale;

public class StringsUtils {

    public static String formate(String fmt, Object... args){
        return String.format(Locale.getDefault(), fmt, args);
    }
}
