/*
 * Turns a numeric request result into a short toast for the user.
 */
package com.zaltator.app.utils;

import android.content.Context;
import android.widget.Toast;

import com.oblarel.ominihr.R;

public class ErrorUtility {
    /**
     * Code 0 shows nothing and codes 1 and 2 get specific messages. Any other value, negative ones
     * included, falls through to the generic failure message.
     */
    public static void alertRequestResult(Context context,int result) {
        switch (result) {
            case 0://SUCCEEDED
                break;
            case 1://CONNECTION_UNAVAILABLE
                Toast.makeText(context, R.string.message_NoConnection, Toast.LENGTH_SHORT).show();
                break;
            case 2://DATA_SYNCING
                Toast.makeText(context, R.string.message_SyncingData, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(context, R.string.message_OperationFailed, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
