package com.zaltator.protocol;

import android.util.Log;

/**
 * The protocol layer's log: printf-style messages under one tag, switched on and off through
 * {@link #getLoggerOptions()}.
 */
public class Logger {
    private static final String TAG = "BHProtocol";

    public static class LoggerOptions {
        private volatile boolean loggable = true;

        public void setLoggable(boolean loggable) {
            this.loggable = loggable;
        }

        public boolean isLoggable() {
            return loggable;
        }
    }

    private static final LoggerOptions options = new LoggerOptions();

    public static LoggerOptions getLoggerOptions() {
        return options;
    }

    public static void d(String fmt, Object... args) {
        if (options.isLoggable()) Log.d(TAG, message(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        if (options.isLoggable()) Log.i(TAG, message(fmt, args));
    }

    public static void w(String fmt, Object... args) {
        if (options.isLoggable()) Log.w(TAG, message(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        if (options.isLoggable()) Log.e(TAG, message(fmt, args));
    }

    public static void logObject(String title, String body) {
        if (options.isLoggable()) Log.d(TAG, title + ": " + body);
    }

    /** A message without arguments is logged as it is, so a literal '%' in it stays harmless. */
    private static String message(String fmt, Object... args) {
        return args == null || args.length == 0 ? fmt : String.format(fmt, args);
    }
}
