package com.zaltator.protocol.util;

import android.content.Context;

/**
 * Capture of the log to a file. Nothing starts a capture (ProductConfig.LOG_CAPTURE_ENABLE is
 * never read), so {@link #stop()} has no capture to end.
 */
public class LogCatHelper {
    private static LogCatHelper instance;

    public static synchronized LogCatHelper getInstance(Context context, String logDir) {
        if (instance == null) {
            instance = new LogCatHelper();
        }
        return instance;
    }

    public void stop() {
    }
}
