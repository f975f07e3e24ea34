/*
 * Stores one boolean, whether user info needs syncing, in the app's default SharedPreferences. It
 * reads as false when never set.
 */
package com.zaltator.protocol.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BHUserPreference {
    private static final String KEY_NEED_SYNC_USERINFO = "needSyncUserinfo";

    public static SharedPreferences getDefaultPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isNeedSyncUserinfo(Context context) {
        return getDefaultPreference(context).getBoolean(KEY_NEED_SYNC_USERINFO, false);
    }

    public static void setNeedSyncUserinfo(Context context, boolean needSync) {
        // apply returns at once and writes to disk in the background.
        getDefaultPreference(context).edit().putBoolean(KEY_NEED_SYNC_USERINFO, needSync).apply();
    }
}
