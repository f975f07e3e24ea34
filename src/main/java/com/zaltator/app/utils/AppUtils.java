/*
 * Holds two static Android helpers. One builds and shows a two-button alert from resource ids, and
 * the other logs a single byte as two-digit hex under this class's tag.
 */
package com.zaltator.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class AppUtils {
    private static final String TAG = "AppUtils";

    /**
     * Builds and shows a two-button alert; both buttons go to the same listener, told apart by
     * BUTTON_POSITIVE / BUTTON_NEGATIVE.
     */
    public static AlertDialog showWarning(Context context, int msgResId, int titleResId, int positiveResId, int negativeResId,
                                          DialogInterface.OnClickListener listener, boolean cancelable) {
        // show() builds the dialog and displays it in one step, and the returned dialog lets the
        // caller dismiss it later.
        return new AlertDialog.Builder(context)
                .setMessage(msgResId)
                .setTitle(titleResId)
                .setPositiveButton(positiveResId, listener)
                .setNegativeButton(negativeResId, listener)
                .setCancelable(cancelable)
                .show();
    }

    public static void printHexString(byte b) {
        // Masking with 0xFF turns the signed byte into 0..255, so -1 logs as 0xFF.
        Log.d(TAG, String.format("0x%02X", b & 0xFF));
    }
}
