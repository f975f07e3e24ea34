/*
 * Returns the name field of the context's ApplicationInfo, which can be null.
 */
package com.zaltator.app.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class AppUtility {

    public static String getAppName(Context context) {
        ApplicationInfo app = context.getApplicationInfo();
        return app.name;
    }
}
