/*
 * Logs a warning when asked to back up for an activity that is already finishing.
 */
package com.zaltator.app.controller;

import android.app.Activity;

import com.zaltator.protocol.Logger;

/**
 * 健康数据备份类
 */
public class BackupManager {
    public static void startBackup(Activity activity) {
        if (activity.isFinishing()) {
            Logger.w("Activity is finishing!");
        }
    }
}
