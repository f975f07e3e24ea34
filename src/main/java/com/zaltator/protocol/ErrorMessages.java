/*
 * Shows a short or long toast, either from given text or from a string resource id.
 */
package com.zaltator.protocol;

import android.content.Context;
import android.widget.Toast;

public class ErrorMessages {
    public static void toastMsg(Context context, CharSequence charSequence) {
        Toast.makeText(context, charSequence, Toast.LENGTH_SHORT).show();
    }

    public static void toastMsg(Context context, int resId) {
        // The resource-id variants build the toast from the application context, while the text
        // variant uses the context exactly as passed.
        Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void toastMsgLong(Context context, int resId) {
        Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG).show();
    }
}
