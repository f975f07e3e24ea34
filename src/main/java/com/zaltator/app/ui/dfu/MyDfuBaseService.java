/*
 * Supplies NotificationActivity as the notification target activity that DfuBaseService asks for,
 * and logs each request.
 */
package com.zaltator.app.ui.dfu;

import android.app.Activity;
import android.util.Log;

import com.zaltator.protocol.dfu.NotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class MyDfuBaseService extends DfuBaseService
{
    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        Log.d("MyDfuBaseService",".getNotificationTarget()");
        return NotificationActivity.class;
    }
}
